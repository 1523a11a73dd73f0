package com.norroto.shizucallrecorder.services.shell.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.os.Binder;

import com.norroto.shizucallrecorder.services.shell.utils.wrappers.ActivityManager;
import com.norroto.shizucallrecorder.stubs.ActivityManagerStandIn;
import com.norroto.shizucallrecorder.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ShellIdentityTest {
    private static final String AUTHORITY = LocalDocumentsProvider.AUTHORITY;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private FakeContentResolver resolver;
    private IContentProvider registered;

    @Before
    public void setUp() throws Exception {
        ActivityManagerStandIn.install();
        LocalDocumentsProvider.install(temporaryFolder.newFolder("Recordings"));
        // The object Robolectric registered, which every successful lookup must return by
        // identity.
        registered = ShadowContentResolver.getProvider(android.net.Uri.parse("content://" + AUTHORITY)).getIContentProvider();
        FakeContext.providerCache.clear();
        resolver = FakeContext.instance.getValue().contentResolver;
    }

    /** A provider whose binder is alive or dead, as asked. */
    private static IContentProvider provider(boolean alive) {
        Binder binder = new Binder() {
            @Override
            public boolean isBinderAlive() {
                return alive;
            }
        };
        // asBinder gives the binder that reports the chosen liveness; hashCode and equals go by
        // identity so the proxy can sit in the cache and be compared; every other call returns
        // null.
        return (IContentProvider) Proxy.newProxyInstance(IContentProvider.class.getClassLoader(),
                new Class<?>[]{IContentProvider.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "asBinder" -> binder;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    @Test
    public void providersAreAcquiredCachedReplacedWhenDeadAndDropped() {
        assertSame(registered, resolver.acquireProvider(null, AUTHORITY));
        IContentProvider cached = provider(true);
        FakeContext.providerCache.put(AUTHORITY, cached);
        assertSame(cached, resolver.acquireUnstableProvider(null, AUTHORITY));

        // A cached provider whose binder is dead is replaced by a fresh lookup, and the cache
        // keeps the new result.
        FakeContext.providerCache.put(AUTHORITY, provider(false));
        assertSame(registered, resolver.acquireProvider(null, AUTHORITY));
        assertSame(registered, FakeContext.providerCache.get(AUTHORITY));

        // An unknown authority gives null and leaves no cache entry.
        assertNull(resolver.acquireProvider(null, "no.such.authority"));
        assertFalse(FakeContext.providerCache.containsKey("no.such.authority"));

        IContentProvider other = provider(true);
        FakeContext.providerCache.put("second", registered);
        FakeContext.providerCache.put("third", other);
        // The cache now maps AUTHORITY and "second" to registered and "third" to other; the death
        // removes every entry that holds registered, which leaves one.
        resolver.unstableProviderDied(registered);
        assertEquals(1, FakeContext.providerCache.size());
        assertSame(other, FakeContext.providerCache.get("third"));
    }

    @Test
    @Config(instrumentedPackages = "com.norroto.shizucallrecorder.services.shell.utils.wrappers")
    public void noActivityServiceGivesNoProvider() {
        // The config gives this case a sandbox of its own, where the activity service is looked up afresh.
        ShadowServiceManager.setServiceAvailability(Context.ACTIVITY_SERVICE, false);
        // Without an activity service the lookup gives null instead of throwing.
        assertNull(resolver.acquireProvider(null, AUTHORITY));
    }

    @Test
    public void fakeContextAnswersAsTheShell() {
        // The context gives the shell package as both package names and in the attribution source,
        // along with uid 2000 and device 0. It returns itself as its application context and as
        // the context of any package.
        FakeContext context = FakeContext.instance.getValue();
        assertNotNull(context.getBaseContext());
        assertEquals("com.android.shell", context.getPackageName());
        assertEquals("com.android.shell", context.getOpPackageName());
        assertEquals(2000, context.getAttributionSource().getUid());
        assertEquals("com.android.shell", context.getAttributionSource().getPackageName());
        assertEquals(0, context.getDeviceId());
        assertSame(context, context.getApplicationContext());
        assertSame(context, context.createPackageContext("any.package", 0));
        assertTrue(context.getContentResolver() instanceof FakeContentResolver);
    }

    @Test
    public void startActivityStartsTheIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.example", "com.example.Main"));
        ActivityManager.INSTANCE.startActivity(intent);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(intent.getComponent(), started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }
}
