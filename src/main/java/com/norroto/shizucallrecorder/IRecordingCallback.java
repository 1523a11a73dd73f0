package com.norroto.shizucallrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.norroto.shizucallrecorder.data.recording.RecordingFailure;

/**
 * IPC callback used to receive asynchronous recording-service notifications.
 *
 * This callback is invoked remotely to report recording failures.
 */
public interface IRecordingCallback extends IInterface {
    /**
     * Called from the remote side when a recording fails. Throws RemoteException if the binder
     * call fails.
     */
    void onRecordingFailure(RecordingFailure recordingFailure) throws RemoteException;

    /**
     * The receiving side: a Binder carrying the callback. onTransact reads exactly what
     * {@link IRecordingCallbackProxy} writes.
     */
    abstract class Stub extends Binder implements IRecordingCallback {
        public static final String DESCRIPTOR = "com.norroto.shizucallrecorder.IRecordingCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the local callback behind the binder, or a proxy that calls it across processes
         */
        public static IRecordingCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRecordingCallback) {
                return (IRecordingCallback) local;
            }
            IRecordingCallbackProxy proxy = new IRecordingCallbackProxy();
            proxy.mRemote = binder;
            return proxy;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            onRecordingFailure(RecordingFailure.CREATOR.createFromParcel(data));
            reply.writeNoException();
            return true;
        }
    }
}
