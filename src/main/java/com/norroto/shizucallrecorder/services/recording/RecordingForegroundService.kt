/*
 * Runs one recording per start. onStartCommand saves the call data and plan from the intent, goes
 * foreground with a microphone-type notification and asks Shizuku to bind ShellService in a
 * separate shell process. When the connection arrives, the session is built on that binder. A stop
 * intent, or a session that fails to start, releases the session, unbinds, removes the
 * notification and stops the service.
 */
package com.norroto.shizucallrecorder.services.recording

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.compose.animation.TransformScopeImpl
import androidx.core.app.NotificationCompat
import com.norroto.shizucallrecorder.IShellService
import com.norroto.shizucallrecorder.R
import com.norroto.shizucallrecorder.data.call.EnrichedCallData
import com.norroto.shizucallrecorder.data.recording.RecordingPlan
import com.norroto.shizucallrecorder.services.shell.ShellService
import com.norroto.shizucallrecorder.utils.AppLogger
import rikka.shizuku.Shizuku

/**
 * Foreground service that records one call: on a start intent it binds the shell-side
 * [ShellService] through Shizuku and starts a recording session on it; a stop intent, or a
 * failure reported by the engine, ends the session and the service.
 */
class RecordingForegroundService : Service() {

    /**
     * Set in onCreate and used by the connection and the session, so it exists before any start
     * command.
     */
    lateinit var notificationHelper: RecordingNotificationHelper
        private set

    /**
     * callData and plan are written by each start intent and read with !! in onServiceConnected,
     * which runs after the bind that follows their assignment.
     */
    private var session: RecordingSession? = null
    private var callData: EnrichedCallData? = null
    private var plan: RecordingPlan? = null
    /**
     * Tracks a pending or live binding, so a stop unbinds only once, and not at all when no start
     * got as far as binding.
     */
    private var bound = false

    /**
     * Lazy because ComponentName needs the service's context; the same object serves both bind and
     * unbind.
     */
    private val userServiceArgs by lazy {
        Shizuku.UserServiceArgs(ComponentName(this, ShellService::class.java))
            .processNameSuffix("shell")
            .daemon(false)
            .version(1)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val service = this@RecordingForegroundService
            try {
                session = TransformScopeImpl(service, IShellService.Stub.asInterface(binder), callData!!, plan!!, notificationHelper)
            } catch (exception: RecordingSession.InitializationException) {
                // The error reaches the user through the notification helper before the service
                // tears itself down, which also unbinds.
                AppLogger.e("Recording session could not start.", exception)
                notificationHelper.showErrorNotification(exception.userFriendlyMessage)
                stopRecordingSessionAndService()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AppLogger.w("Shell service disconnected.")
        }
    }

    override fun onCreate() {
        super.onCreate()
        notificationHelper = RecordingNotificationHelper(this)
        // Both channels must exist before startForeground posts on CHANNEL_ONGOING; creating a
        // channel again leaves the existing one in place.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_ERROR, getString(R.string.recording_channel_error_name), NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_ONGOING, getString(R.string.recording_channel_ongoing_name), NotificationManager.IMPORTANCE_LOW),
            ),
        )
    }

    /**
     * The service is only started, so binding to it yields no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent other than ACTION_STOP, including one with no action, is read as a start, and
        // a stop with no running session still stops the service.
        if (intent?.action == ACTION_STOP) {
            stopRecordingSessionAndService()
            return START_NOT_STICKY
        }
        callData = intent?.getParcelableExtra(EXTRA_CALL_DATA, EnrichedCallData::class.java)
        plan = intent?.getParcelableExtra(EXTRA_RECORDING_PLAN, RecordingPlan::class.java)
        // A start without both extras returns before startForeground, so nothing is bound and the
        // service stays started without recording until a stop arrives.
        if (callData == null || plan == null) {
            AppLogger.w("Start ignored: the intent carries no call data or no plan.")
            return START_NOT_STICKY
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ONGOING)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.recording_ongoing_text))
            .setOngoing(true)
            .build()
        startForeground(ONGOING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Set before binding, so a stop that arrives before the connection still unbinds.
        bound = true
        Shizuku.bindUserService(userServiceArgs, connection)
        return START_NOT_STICKY
    }

    /**
     * Releases the session, unbinds the shell service, leaves the foreground and stops the service.
     */
    fun stopRecordingSessionAndService() {
        // The session is released while the shell binder it uses is still connected, and unbinding
        // with true asks Shizuku to remove the user service, not only this connection.
        session?.release()
        session = null
        if (bound) {
            bound = false
            Shizuku.unbindUserService(userServiceArgs, connection, true)
        }
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val ACTION_START = "com.norroto.shizucallrecorder.action.START_RECORDING"
        const val ACTION_STOP = "com.norroto.shizucallrecorder.action.STOP_RECORDING"
        const val EXTRA_CALL_DATA = "call_data"
        const val EXTRA_RECORDING_PLAN = "recording_plan"
        const val CHANNEL_ERROR = "recording_channel_error"
        const val CHANNEL_ONGOING = "recording_channel_ongoing"
        /**
         * Every start reuses this ID, so a second start replaces the ongoing notification rather
         * than adding one.
         */
        private const val ONGOING_NOTIFICATION_ID = 1
    }
}
