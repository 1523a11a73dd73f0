package com.norroto.shizucallrecorder.services.recording

import android.os.RemoteException

/**
 * A running recording, as the failure callback sees it: the helper that shows its errors, and the
 * release of its resources.
 */
abstract class RecordingSession {

    abstract val notificationHelper: RecordingNotificationHelper

    abstract fun release()

    /**
     * Exception thrown when recording session initialization fails.
     *
     * It provides:
     * - A short message that can be shown to the user
     * - A raw technical message for debugging
     *
     * @param userFriendlyMessage Short user facing message
     * @param message Technical message for debugging
     * @param cause The underlying exception that triggered the failure
     */
    class InitializationException : Exception {

        val userFriendlyMessage: String

        constructor(
            userFriendlyMessage: String,
            message: String,
        ) : super(message, null) {
            this.userFriendlyMessage = userFriendlyMessage
        }

        /**
         * Only a RemoteException can be the cause; other failures use the two-argument form, which
         * records no cause at all.
         */
        constructor(
            userFriendlyMessage: String,
            message: String,
            cause: RemoteException,
        ) : super(message, cause) {
            this.userFriendlyMessage = userFriendlyMessage
        }
    }
}
