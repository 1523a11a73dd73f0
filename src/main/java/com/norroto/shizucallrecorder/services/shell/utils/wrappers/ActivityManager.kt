package com.norroto.shizucallrecorder.services.shell.utils.wrappers

import android.content.IContentProvider
import android.content.Intent
import android.os.Binder
import android.os.IInterface

import com.norroto.shizucallrecorder.utils.AppLogger

import java.lang.reflect.Method

/**
 * Wrapper for Android's `ActivityManager` system service.
 *
 * This object provides access to hidden ActivityManagerService methods.
 * It resolves the system service binder and caches each method at first use.
 */
object ActivityManager {
    /**
     * Lazy delegate to obtain the `activity` system service manager binder.
     *
     * The manager is retrieved via [ServiceManager.getService] and cached.
     */
    private val managerDelegate: Lazy<IInterface?> = lazy {
        // A null binder is cached by lazy too, so later calls never retry the lookup.
        AIDLInvoker.ServiceManager.getService("activity")
    }

    /**
     * Lazy-loaded reflection call.
     *
     * Reflectively resolves the hidden ActivityManagerService method
     * `getContentProviderExternal`.
     */
    private val getContentProviderExternalMethodDelegate: Lazy<Method?> = lazy {
        // find takes the first public method with this name and ignores parameter types, so
        // overloads are not told apart. A null manager or no match is cached as null, like every
        // delegate here.
        managerDelegate.value?.let { mgr ->
            mgr.javaClass.methods.find { it.name == "getContentProviderExternal" }
        }
    }

    /**
     * Lazy-loaded reflection call.
     *
     * Reflectively resolves the hidden ActivityManagerService method
     * `startActivityAsUserWithFeature`.
     */
    private val getStartActivityAsUserWithFeatureMethodDelegate: Lazy<Method?> = lazy {
        managerDelegate.value?.let { mgr ->
            mgr.javaClass.methods.find { it.name == "startActivityAsUserWithFeature" }
        }
    }

    /**
     * Lazy-loaded reflection call.
     *
     * Reflectively resolves the hidden ActivityManagerService method
     * `forceStopPackage`.
     */
    private val forceStopPackageMethodDelegate: Lazy<Method?> = lazy {
        managerDelegate.value?.let { mgr ->
            mgr.javaClass.methods.find { it.name == "forceStopPackage" }
        }
    }

    /**
     * Returns the cached ActivityManagerService binder.
     *
     * @return IInterface representing the ActivityManagerService binder.
     */
    fun getManager(): IInterface? {
        return managerDelegate.value
    }

    /**
     * Obtains a reference to the provider with the given authority.
     *
     * @param authority the provider authority (e.g. "call_log")
     * @param token an IBinder token used as the caller identity
     * @return An IContentProvider binder or null if the provider is not available.
     */

    @JvmStatic
    fun getContentProviderExternal(authority: String, token: Binder): IContentProvider? {
        return try {
            // public ContentProviderHolder getContentProviderExternal(String name, int userId, IBinder token, String tag)
            val contentProviderHolder = getContentProviderExternalMethodDelegate.value?.invoke(
                getManager(),
                authority,
                0,
                token,
                "com.android.shell")

            // The return type is ContentProviderHolder (hidden/private), extract its .provider field.
            if (contentProviderHolder != null) {
                // Try to obtain a field named "provider" (ContentProviderHolder.provider)
                val providerField = contentProviderHolder.javaClass.getDeclaredField("provider")
                // The holder class and its field are hidden, so reflective access has to be
                // enabled before reading it.
                providerField.isAccessible = true
                val providerObj = providerField.get(contentProviderHolder)
                // Any other value, including a null provider, falls through to return null.
                if (providerObj is IContentProvider) return providerObj
            }
            null
        } catch (e: ReflectiveOperationException) {
            AppLogger.e(AppLogger.getCallerTag(), "Could not invoke getContentProviderExternal method", e)
            null
        }
    }

    fun startActivity(intent: Intent) {
        val caller = null
        val callingPackage = "com.android.shell"
        val callingFeatureId = null
        val resolvedType = null
        val resultTo = null
        val resultWho = null
        val requestCode = 0
        val startFlags = 0
        val profilerInfo = null
        val bOptions = null
        // -2 is UserHandle.USER_CURRENT, so the activity starts for the foreground user.
        val userId = -2


        // Failures are only logged, so a caller cannot tell whether the activity actually started.
        try {
            // Arguments are positional and must match the platform signature exactly; only the
            // method name is checked, so a signature with a different parameter count makes invoke
            // throw, and the catch below only logs it.
            getStartActivityAsUserWithFeatureMethodDelegate.value!!.invoke(
                getManager(),
                caller,
                callingPackage,
                callingFeatureId,
                intent,
                resolvedType,
                resultTo,
                resultWho,
                requestCode,
                startFlags,
                profilerInfo,
                bOptions,
                userId
            )
        } catch (e: Throwable) {
            AppLogger.e(AppLogger.getCallerTag(), "Could not invoke getStartActivityAsUserWithFeatureMethod method", e)
        }
    }
}
