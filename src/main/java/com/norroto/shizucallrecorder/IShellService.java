/*
 * Defines the binder interface between the app and the shell-side recorder, with start and stop
 * carried as transaction codes 1 and 2. The app gets an IShellService from the bound binder
 * through Stub.asInterface. Across processes that object is an IShellServiceProxy, which flattens
 * each call into a Parcel. Stub.onTransact unpacks it in the same order and calls the
 * implementation, such as ShellService.
 */
package com.norroto.shizucallrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.norroto.shizucallrecorder.data.recording.RecordingPlan;

/**
 * IPC interface of the service that records in the shell process.
 */
public interface IShellService extends IInterface {
    /**
     * Starts recording the plan's audio into the descriptor; failures come back through the
     * callback.
     */
    void startRecording(ParcelFileDescriptor descriptor, RecordingPlan plan, IRecordingCallback callback) throws RemoteException;

    /**
     * Stops the recording and closes its file.
     */
    void stopRecording() throws RemoteException;

    /**
     * The shell side: a Binder carrying the service. onTransact reads exactly what
     * {@link IShellServiceProxy} writes.
     */
    abstract class Stub extends Binder implements IShellService {
        /**
         * The proxy writes this token first and enforceInterface checks it, so both sides must use
         * the same string.
         */
        public static final String DESCRIPTOR = "com.norroto.shizucallrecorder.IShellService";

        public Stub() {
            // Registering the interface lets queryLocalInterface return this object within its own
            // process, so asInterface hands out the service itself rather than a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the local service behind the binder, or a proxy that calls it across processes
         */
        public static IShellService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IShellService) {
                return (IShellService) local;
            }
            // A binder from another process gets a new proxy on every call, and a proxy can be
            // used only once mRemote is set.
            IShellServiceProxy proxy = new IShellServiceProxy();
            proxy.mRemote = binder;
            return proxy;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The reads mirror the proxy's writes: the token, the descriptor behind its
                // presence int, the plan behind its own, then the callback binder. A zero presence
                // int gives null.
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor descriptor = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    RecordingPlan plan = data.readInt() != 0 ? RecordingPlan.CREATOR.createFromParcel(data) : null;
                    startRecording(descriptor, plan, IRecordingCallback.Stub.asInterface(data.readStrongBinder()));
                    // Reached only when the call returns normally, so the proxy's readException
                    // then finds no exception.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    stopRecording();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes go to Binder, which handles its own system codes and reports
                    // unknown ones as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
