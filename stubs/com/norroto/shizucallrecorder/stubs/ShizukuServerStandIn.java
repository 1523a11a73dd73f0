package com.norroto.shizucallrecorder.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Stand-in for the Shizuku server app. On a device that app runs user services in a process of
 * the shell user; here a user-service bind creates the named service class in this process (by
 * its no-argument constructor) and hands its binder back through the API's connection. It serves
 * only the calls the API makes for that: attachApplication, addUserService, removeUserService (which,
 * when it removes the service, tells its connections that it died).
 */
public final class ShizukuServerStandIn extends IShizukuService.Stub {
    private static final int SHELL_UID = 2000;

    private final Map<String, IBinder> userServices = new HashMap<>();
    private final Map<String, List<IShizukuServiceConnection>> connections = new HashMap<>();

    /**
     * Hands the stand-in's binder to the app's Shizuku API, as the Shizuku app does when the app
     * starts.
     */
    public static ShizukuServerStandIn install(Context context) {
        ShizukuServerStandIn server = new ShizukuServerStandIn();
        Shizuku.onBinderReceived(server, context.getPackageName());
        return server;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        // Always reports the permission as granted and ignores args, where the Shizuku server
        // reports whether the user granted it.
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, true);
        application.bindApplication(reply);
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName.class);
        // Reuses a service by its class name alone and ignores every other option, where the
        // Shizuku server also goes by the tag and version code in the options.
        IBinder service = userServices.get(component.getClassName());
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create user service " + component, e);
            }
            userServices.put(component.getClassName(), service);
        }
        connections.computeIfAbsent(component.getClassName(), name -> new ArrayList<>()).add(connection);
        // connected is called at once on the calling thread, where the server calls it once the
        // service's process has started.
        connection.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName.class);
        if (options.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE, false)) {
            // The server ends the service's process; its connections learn that it died.
            userServices.remove(component.getClassName());
            for (IShizukuServiceConnection bound : connections.getOrDefault(component.getClassName(), List.of())) {
                bound.died();
            }
            connections.remove(component.getClassName());
        }
        return 0;
    }

    /**
     * This call and every one below throw UnsupportedOperationException, where the Shizuku server
     * answers them.
     */
    @Override
    public int getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getUid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestPermission(int requestCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean checkSelfPermission() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
