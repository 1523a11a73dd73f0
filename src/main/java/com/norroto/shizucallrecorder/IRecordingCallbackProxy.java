/*
 * Sends a recording failure across processes to the binder held in mRemote, as transaction code 1,
 * in the layout that IRecordingCallback.Stub.onTransact reads back.
 */
package com.norroto.shizucallrecorder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.norroto.shizucallrecorder.data.recording.RecordingFailure;

/**
 * Binder proxy that forwards {@link IRecordingCallback} calls to a remote binder.
 */
public final class IRecordingCallbackProxy implements IRecordingCallback {
    public IBinder mRemote;

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    @Override
    public void onRecordingFailure(RecordingFailure recordingFailure) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IRecordingCallback.Stub.DESCRIPTOR);
            // Stub.onTransact reads and discards this 1 before parsing the failure, so both sides
            // must keep this order; mRemote must already be set, as asInterface does.
            data.writeInt(1);
            recordingFailure.writeToParcel(data, 0);
            mRemote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
