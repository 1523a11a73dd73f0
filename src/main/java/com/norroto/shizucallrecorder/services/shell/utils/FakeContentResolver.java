package com.norroto.shizucallrecorder.services.shell.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;

import com.norroto.shizucallrecorder.services.shell.utils.wrappers.ActivityManager;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FakeContentResolver, similar to our {@link FakeContext} which is a child of the classic {@link android.content.ContextWrapper},
 * Our {@code FakeContentResolver} allows the child class to override method that would fail for us because of UID/GID permissions,
 * or other restriction related to the Manifest and Context.
 *
 */
public final class FakeContentResolver extends ContentResolver {

    public FakeContentResolver(Context wrappedContext) {
        super(wrappedContext);
    }

    /**
     * @param c runtime required Context object
     * @param name authority of the content provider to acquire through the activity manager
     * @return the cached or newly acquired {@link IContentProvider}, or {@code null} if none could be acquired
     */
    @Override
    public IContentProvider acquireProvider(Context c, String name) {
        // A null authority returns null without touching the cache or the activity manager.
        if (name == null) return null;
        ConcurrentHashMap<String, IContentProvider> providerCache = FakeContext.providerCache;
        IContentProvider cached = providerCache.get(name);
        // A cached provider whose binder has died is passed over here and replaced by a fresh
        // acquisition below.
        if (cached != null && cached.asBinder().isBinderAlive()) return cached;

        // Acquisitions run one at a time under the cache's own lock, while the cache reads above
        // stay lock-free.
        synchronized (providerCache) {
            IContentProvider provider = ActivityManager
                    .getContentProviderExternal(name, FakeContext.sharedProviderToken);
            if (provider != null) {
                providerCache.put(name, provider);
                return provider;
            }
        }

        // Nothing is cached on failure, so the next call asks the activity manager again.
        return null;
    }

    @Override
    public boolean releaseProvider(IContentProvider provider) {
        // Release reports success without doing anything; providers stay in providerCache until
        // their binder dies.
        return true;
    }

    @Override
    public IContentProvider acquireUnstableProvider(Context c, String name) {
        // Unstable requests share the stable path and the same cache entries.
        return acquireProvider(c, name);
    }

    @Override
    public boolean releaseUnstableProvider(IContentProvider icp) {
        return true;
    }

    @Override
    public void unstableProviderDied(IContentProvider icp) {
        if (icp == null) return;
        // Removes every cache entry mapped to this provider, whatever its authority.
        FakeContext.providerCache.values().removeAll(Collections.singleton(icp));
    }
}
