package com.norroto.shizucallrecorder.services.recording;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.norroto.shizucallrecorder.R;

/**
 * Handles user feedback from recording service.
 */
public final class RecordingNotificationHelper {
    /**
     * The service is used both as the Context and as the source of system services.
     */
    public final RecordingForegroundService context;

    public RecordingNotificationHelper(@NonNull RecordingForegroundService context) {
        this.context = context;
    }

    /**
     * Creates and displays an error notification in the "recording_channel_error" channel, plus vibrates.
     *
     * @param text The notification body text.
     */
    public void showErrorNotification(@NonNull String text) {
        // On Android 8 and later this channel id must already exist, or the notification is not
        // shown.
        var builder = new NotificationCompat.Builder(context, RecordingForegroundService.CHANNEL_ERROR);
        builder.setSmallIcon(R.drawable.ic_outline_error);
        builder.setContentTitle(context.getString(R.string.recording_error_title));
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // Tapping the notification does not remove it. It stays until the user dismisses it.
        builder.setAutoCancel(false);
        builder.setCategory(NotificationCompat.CATEGORY_ERROR);
        Notification notification = builder.build();
        // The fixed id 2 makes a new error replace the previous error notification instead of
        // stacking.
        context.getSystemService(NotificationManager.class).notify(2, notification);

        // Timings 0, 100 and 800 ms with amplitudes 0, 46 and 184 out of 255 give a short soft
        // pulse, then a longer strong one. The -1 means the pattern plays once.
        final VibrationEffect vibrationEffect = VibrationEffect.createWaveform(
                new long[]{0, 100, 800},
                new int[]{0, 46, 184},
                -1
        );
        vibrate(vibrationEffect);
    }

    /**
     * Vibrates the device, if the user has enabled device vibrations, with the provided VibrationEffect.
     *
     * @param vibrationEffect The type of device vibration to perform.
     */
    public void vibrate(@NonNull VibrationEffect vibrationEffect) {
        // Uses the same preferences file as showToast. Vibration is on when the key was never
        // saved.
        var preferences = context.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE);
        // Vibration will happen only if device have vibration feature, and if the users have vibrations on, just like the show toast.
        if (preferences.getBoolean("vibration_enabled", true)) {
            // VibratorManager only exists from Android 12. Older versions fall back to
            // VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                var vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vibratorManager.getDefaultVibrator().hasVibrator()) {
                    vibratorManager.getDefaultVibrator().vibrate(vibrationEffect);
                }
            } else {
                var vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(vibrationEffect);
                }
            }
        }
    }

    /**
     * Display a Android toast with the message from "text" on the service, if the user has enabled toast notification.
     *
     * @param text The toast body text.
     */
    public void showToast(@NonNull String text) {
        // Toasts are on when the key was never saved.
        var preferences = context.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE);
        // Toast will happen only if the user have enabled them
        if (!preferences.getBoolean("show_toasts", true)) {
            return;
        }

        // Need to be posted in the main thread, if not the operating system threw a error saying "Can't toast on a thread that has not called Looper.prepare()"
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        );
    }
}
