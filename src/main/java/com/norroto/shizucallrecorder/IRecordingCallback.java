package com.norroto.shizucallrecorder;

import android.os.IInterface;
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
}
