/*
 * Sends IShellService calls over a binder. Each method writes the interface token and its
 * arguments into a pooled Parcel and transacts with the code Stub.onTransact expects. It then
 * rethrows any exception the remote side wrote into the reply.
 */
package com.norroto.shizucallrecorder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.norroto.shizucallrecorder.data.recording.RecordingPlan;

/**
 * Binder proxy that forwards {@link IShellService} calls to a remote binder.
 */
public final class IShellServiceProxy implements IShellService {
    /**
     * This is the binder that receives the transactions.
     */
    public IBinder mRemote;

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    @Override
    public void startRecording(ParcelFileDescriptor descriptor, RecordingPlan plan, IRecordingCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            // Each parcelable goes behind a presence int, which the Stub reads first.
            if (descriptor != null) {
                data.writeInt(1);
                // Flag 0 writes the descriptor without closing it, so the caller keeps ownership
                // of its file.
                descriptor.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            if (plan != null) {
                data.writeInt(1);
                plan.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            // Flag 0 makes the call synchronous: transact waits until the shell side has run
            // startRecording and filled the reply.
            mRemote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void stopRecording() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            mRemote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
