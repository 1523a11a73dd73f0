package com.norroto.shizucallrecorder.stubs;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system server's activity manager, which Robolectric does not have
 * (ServiceManager.getService("activity") is null there). It registers, as the "activity" system
 * service, an IActivityManager that serves the two calls the shell-side ActivityManager wrapper
 * makes: getContentProviderExternal, for the content providers registered with Robolectric, and
 * startActivityAsUserWithFeature, which starts the intent through the application.
 */
public final class ActivityManagerStandIn implements InvocationHandler {
    private ActivityManagerStandIn() {
    }

    public static void install() {
        IActivityManager manager = (IActivityManager) Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class}, new ActivityManagerStandIn());
        ShadowServiceManager.addBinderService(Context.ACTIVITY_SERVICE, IActivityManager.class, manager);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getContentProviderExternal": {
                // (String name, int userId, IBinder token, String tag)
                ContentProvider provider = ShadowContentResolver.getProvider(Uri.parse("content://" + args[0]));
                if (provider == null) {
                    return null;
                }
                // The holder carries no ProviderInfo, and the user, token and tag are ignored; the
                // system's activity manager fills in the provider's info.
                ContentProviderHolder holder = new ContentProviderHolder(null);
                holder.provider = provider.getIContentProvider();
                return holder;
            }
            case "startActivityAsUserWithFeature": {
                // (caller, callingPackage, callingFeatureId, intent, ...)
                Intent intent = new Intent((Intent) args[3]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                RuntimeEnvironment.getApplication().startActivity(intent);
                // Always reports START_SUCCESS and ignores the user and options, where the system
                // returns a failure code when the start fails.
                return ActivityManager.START_SUCCESS;
            }
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "ActivityManagerStandIn";
            default:
                throw new UnsupportedOperationException("Not served by the stand-in: " + method.getName());
        }
    }
}
