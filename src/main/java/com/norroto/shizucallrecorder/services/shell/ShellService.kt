/*
 * Runs in the shell process as the Binder implementation of IShellService and forwards both calls
 * to one ShellRecordingEngine.
 */
package com.norroto.shizucallrecorder.services.shell

import android.os.ParcelFileDescriptor
import com.norroto.shizucallrecorder.IRecordingCallback
import com.norroto.shizucallrecorder.IShellService
import com.norroto.shizucallrecorder.data.recording.RecordingPlan
import com.norroto.shizucallrecorder.services.shell.recording.ShellRecordingEngine

/**
 * The service that runs as the shell user. The host creates it by class name, with no arguments,
 * and hands its binder to the app.
 */
class ShellService : IShellService.Stub() {
    /**
     * One engine per service instance, so start and stop act on the same engine.
     */
    private val engine = ShellRecordingEngine()

    override fun startRecording(descriptor: ParcelFileDescriptor, plan: RecordingPlan, callback: IRecordingCallback) {
        engine.start(descriptor, plan, callback)
    }

    override fun stopRecording() {
        engine.stop()
    }
}
