/*
 * Wraps android.util.Log so callers can log without a tag. Each overload without a tag asks
 * getCallerTag, which walks the current stack trace and takes the first frame outside the logger.
 * The three-argument e lets a caller pass a tag it got earlier, as AIDLInvoker does.
 */
package com.norroto.shizucallrecorder.utils;

import android.util.Log;

/**
 * The app's logger. Every message goes to {@link Log} under the simple name of the class that
 * called the logger.
 */
public final class AppLogger {
    private AppLogger() {
    }

    public static void e(String message) {
        Log.e(getCallerTag(), message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(getCallerTag(), message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void w(String message) {
        Log.w(getCallerTag(), message);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(getCallerTag(), message, throwable);
    }

    public static void i(String message) {
        Log.i(getCallerTag(), message);
    }

    public static void d(String message) {
        Log.d(getCallerTag(), message);
    }

    public static void d(String message, Throwable throwable) {
        Log.d(getCallerTag(), message, throwable);
    }

    /**
     * @return the simple name of the first class on the stack that is not this logger, without
     * the suffix of a nested or synthetic class.
     */
    public static String getCallerTag() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            // Frames of Thread (getStackTrace itself) and of AppLogger are skipped, so the
            // caller's frame is found however many logger frames lie above it.
            if (!className.equals(AppLogger.class.getName()) && !className.equals(Thread.class.getName())) {
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                int nested = simpleName.indexOf('$');
                // Example: a.b.Foo$Bar gives Foo. A simple name that starts with '$' has nested 0
                // and stays whole.
                return nested > 0 ? simpleName.substring(0, nested) : simpleName;
            }
        }
        // Reached only when every frame belongs to Thread or AppLogger.
        return "AppLogger";
    }
}
