package com.norroto.shizucallrecorder.services.shell.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Utility class to help create workarounds to help us run Context like instances in a shell/root system UID.
 * It is used to slightly reconstruct the Android system application values and methods.
 */
public abstract class ShellWorkarounds {
    /**
     * The class lookup is cached once it succeeds; a missing class surfaces as a RuntimeException
     * on access.
     */
    public static final Lazy<Class<?>> activityThreadClass = LazyKt.lazy(() -> {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * One ActivityThread is created here, and later getValue calls return that same instance.
     */
    public static final Lazy<Object> activityThreadInstance = LazyKt.lazy(() -> {
        try {
            return createActivityThread();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * Creates a new ActivityThread, registers it as the current ActivityThread and marks it as a system thread.
     * @return the created ActivityThread instance
     */
    public static Object createActivityThread() throws IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Calling this directly, rather than through activityThreadInstance, builds
        // another instance and makes it the registered current thread.
        Class clazz = getActivityThreadClass();
        Constructor<?> ctor = clazz.getDeclaredConstructor();
        ctor.setAccessible(true);

        Object activityThread = ctor.newInstance();
        Field sCurrentActivityThread = getActivityThreadClass().getDeclaredField("sCurrentActivityThread");

        sCurrentActivityThread.setAccessible(true);
        // sCurrentActivityThread is static, so the receiver is null; it is set before returning so
        // static ActivityThread lookups find this instance.
        sCurrentActivityThread.set(null, activityThread);

        Field mSystemThread = getActivityThreadClass().getDeclaredField("mSystemThread");
        mSystemThread.setAccessible(true);
        // Marked as a system thread before FakeContext calls getSystemContext on it.
        mSystemThread.setBoolean(activityThread, true);

        return activityThread;
    }

    /**
     * Retrieve the loaded class definition for the ActivityThread class in the system UID.
     * @return the loaded ActivityThread {@link Class} definition/type
     */
    public static Class getActivityThreadClass() {
        // Throws a RuntimeException when the ActivityThread class cannot be loaded.
        return activityThreadClass.getValue();
    }
}
