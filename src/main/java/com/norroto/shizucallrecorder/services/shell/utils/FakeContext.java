package com.norroto.shizucallrecorder.services.shell.utils;

import android.content.AttributionSource;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IContentProvider;
import android.os.Binder;

import com.norroto.shizucallrecorder.utils.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;

// A ContextWrapper instance that should work in an Android system context.

/**
 * FakeContext creates a ContextWrapper instance whose base is the system loaded Context ({@link android.app.ContextImpl}), this allows
 * us to create an object that we can give to system services.
 */
public final class FakeContext extends ContextWrapper {
    // Lazily created shared FakeContext instance.
    public static final Lazy<FakeContext> instance = LazyKt.lazy(() -> {
        // Checked reflection failures are rethrown unchecked because the lazy initializer cannot
        // throw them; with no value stored, the next getValue call runs the initializer again.
        try {
            return new FakeContext();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * The base is whatever loadSystemContext returns, which is null on any failure; with a null
     * base, every call not overridden here fails when ContextWrapper forwards it.
     */
    public FakeContext() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        super(loadSystemContext());
    }

    /**
     * One token is shared by every provider acquisition, so all providers taken through the
     * activity manager are held under the same binder.
     */
    public static final Binder sharedProviderToken = new Binder("FakeContextProviderToken");

    /**
     * Returns {@code this}, we don't have an application context from a system perspective,
     * so we return {@code this} which is a reference to the FakeContext (We are our own Application context).
     * @return the object instance
     */
    @Override
    public Context getApplicationContext() {
        // Returning this keeps callers that ask for the application context inside this wrapper
        // and its shell overrides, rather than reaching the base system context.
        return this;
    }

    /**
     * Returns an instance of {@link FakeContentResolver}, a wrapper overriding base ContentResolver methods.
     * It allows us to use resolvers in a shell context
     *
     * @return the shared {@link FakeContentResolver} of this context
     */
    @Override
    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    /**
     * Created once per FakeContext and built on it, so getContentResolver always returns this same
     * resolver.
     */
    public final FakeContentResolver contentResolver = new FakeContentResolver(this);
    /**
     * @return an AttributionSource for the shell UID and package, used by system services for attribution.
     */
    @Override
    public AttributionSource getAttributionSource() {
        // A new source is built on each call with the shell UID 2000 and the same package as
        // getPackageName and getOpPackageName; keep the three equal.
        return new AttributionSource.Builder(2000) // @android:shell UID
                .setPackageName("com.android.shell") // Base packageName for the AttributionSource
                .build();
    }

    /**
     * Android Phone usually have only one deviceId at 0
     * @return device id system will use, in most cases return 0 since most android device have only one deviceId.
     */
    @Override
    public int getDeviceId() {
        // Fixed at 0 whatever the base context reports.
        return 0;
    }

    /**
     * It's not possible to get a {@code PackageInfo} for a Shell System Context.
     *
     * @param contextPackageName The package name of the desired package to retrieve context for.
     * @param flags              Indicates the mode of creation, can be the {@link #CONTEXT_IGNORE_SECURITY} or {@link #CONTEXT_INCLUDE_CODE}
     * @return it return the normal FakeContext because in a shell service, we can't fetch the packages we would need for this.
     */
    @Override
    public Context createPackageContext(final String contextPackageName, final int flags) {
        // Any package name and flags give back this same context, so callers never get a context
        // for the requested package.
        return this;
    }
    /**
     * @return this package's name
     */
    @Override
    public String getPackageName() {
        // Keep equal to getOpPackageName and the package in getAttributionSource.
        return "com.android.shell";
    }

    /**
     * @return Returns the package to attribute for app ops. In most cases it is the same as {@link #getPackageName()}
     */
    @Override
    public String getOpPackageName() {
        // Keep equal to getPackageName and the package in getAttributionSource.
        return "com.android.shell";
    }

    /**
     * Calls ActivityThread.getSystemContext reflectively; any exception or a non-Context result is
     * logged and turned into null instead of being thrown.
     */
    private static Context loadSystemContext() {
        try {
            Method method = ShellWorkarounds
                    .getActivityThreadClass()
                    .getDeclaredMethod("getSystemContext");
            method.setAccessible(true);
            // Reading activityThreadInstance creates and registers the ActivityThread on
            // first use, before getSystemContext runs on it.
            return method.invoke(ShellWorkarounds.activityThreadInstance.getValue()) instanceof Context context
                    ? context : null;
        } catch (Throwable t) {
            AppLogger.d("Could not retrieve system context: " + t.getMessage(), null);
            return null;
        }
    }

    /**
     * Keyed by provider authority and shared by every FakeContentResolver; entries are dropped
     * only by unstableProviderDied or replaced by a new acquisition.
     */
    public static final ConcurrentHashMap<String, IContentProvider> providerCache = new ConcurrentHashMap<>();
}
