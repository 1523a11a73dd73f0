package com.norroto.shizucallrecorder.services.recording

import com.norroto.shizucallrecorder.IRecordingCallback
import com.norroto.shizucallrecorder.data.recording.RecordingFailure
import com.norroto.shizucallrecorder.utils.AppLogger

/**
 * Implementation of the [IRecordingCallback] AIDL interface.
 *
 * Receives failure reports from the remote recording engine, releases the session,
 * shows an error notification and stops the recording service.
 */
class RecordingCallback(
    private val session: RecordingSession,
) : IRecordingCallback.Stub() {
    /**
     * Called by the remote engine through Binder, so this runs on a binder thread rather than the
     * main thread.
     */
    override fun onRecordingFailure(failure: RecordingFailure) {
        AppLogger.e(
            "Remote recording engine reported failure with error: $failure",
        )
        // Released first so the session is freed even if the string lookup or the notification
        // below throws.
        session.release()

        val context = session.notificationHelper.context
        val userFriendlyMessage = context.getString(failure.descriptionResId)
        AppLogger.w(
            "Recording session was notified of a failure with error: $failure. Showing user-friendly message: $userFriendlyMessage",
        )
        context.notificationHelper.showErrorNotification(userFriendlyMessage)
        context.stopRecordingSessionAndService()
    }
}
