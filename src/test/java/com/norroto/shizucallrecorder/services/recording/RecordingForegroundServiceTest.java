/*
 * Runs RecordingForegroundService under Robolectric with a documents folder backed by a temporary
 * directory and a MIC capture fed from fixed PCM bytes. start() sends ACTION_START with a manual
 * incoming call and an AAC_LC plan, then idles the main looper so the service finishes starting or
 * stopping. The tests then look at the created file, the notification text, the vibrator and
 * whether the service stopped itself. Preferences in shizucallrecorder_prefs choose the folder,
 * the file-name format, vibration and toasts.
 */
package com.norroto.shizucallrecorder.services.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.compose.animation.TransformScopeImpl;
import android.media.AudioRecord;
import android.os.VibratorManager;

import com.norroto.shizucallrecorder.IRecordingCallback;
import com.norroto.shizucallrecorder.IShellService;
import com.norroto.shizucallrecorder.R;
import com.norroto.shizucallrecorder.data.call.EnrichedCallData;
import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioPlayback;
import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioRecord;
import com.norroto.shizucallrecorder.data.recording.RecordingCodec;
import com.norroto.shizucallrecorder.data.recording.RecordingPlan;
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode;
import com.norroto.shizucallrecorder.stubs.LegacyQueryContentResolverShadow;
import com.norroto.shizucallrecorder.stubs.LocalDocumentsProvider;
import com.norroto.shizucallrecorder.stubs.PcmAudioSource;
import com.norroto.shizucallrecorder.stubs.ShizukuServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyQueryContentResolverShadow.class)
public class RecordingForegroundServiceTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private final byte[] pcm = new byte[3200];

    @Before
    public void setUp() throws Exception {
        folder = temporaryFolder.newFolder("Recordings");
        // Each byte is i*7+1 cut to a byte, so neighbouring bytes differ and a shift or gap in the
        // recorded file breaks the byte-for-byte comparison.
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7 + 1);
        }
        PcmAudioSource.install(Map.of(MediaRecorder.AudioSource.MIC, pcm));
        ShizukuServerStandIn.install(app);
    }

    @After
    public void deliverTheShellServiceDeath() {
        // Shizuku's connections are static: the death of the removed shell service must reach them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveFolder(String uri) {
        // commit writes synchronously, so the value is stored by the time the next line runs.
        prefs().edit().putString("recording_folder_uri", uri).commit();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE);
    }

    private ServiceController<RecordingForegroundService> start() {
        // An incoming call starting at 0 ms in MANUAL mode, so its format is read from
        // file_name_format_manual.
        EnrichedCallData callData = new EnrichedCallData("+1 555/0100", "Ann", true, 0L, CallDetectionMode.MANUAL);
        RecordingPlan plan = new RecordingPlan(new CapturePlanAudioRecord(MediaRecorder.AudioSource.MIC), null, false, RecordingCodec.AAC_LC, 64_000);
        Intent intent = new Intent(app, RecordingForegroundService.class)
                .setAction(RecordingForegroundService.ACTION_START)
                .putExtra(RecordingForegroundService.EXTRA_CALL_DATA, callData)
                .putExtra(RecordingForegroundService.EXTRA_RECORDING_PLAN, plan);
        // The looper is idled before the service is built and again after onStartCommand, so
        // queued work has run when the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<RecordingForegroundService> controller =
                Robolectric.buildService(RecordingForegroundService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private String errorText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Reads the text extra of the notification posted under id 2, where the tests expect the
        // error message.
        return shadowOf(manager).getNotification(2).extras.getCharSequence("android.text").toString();
    }

    @Test
    public void recordsIntoTheFormattedFileAndCompletesOnStop() throws Exception {
        saveFolder(LocalDocumentsProvider.install(folder).toString());
        // The key matches fileNameFormatKey for MANUAL, and the format puts the file two
        // sub-folders deep.
        prefs().edit().putString("file_name_format_manual", "Calls/{direction}/{number}").commit();
        ServiceController<RecordingForegroundService> controller = start();

        // Traced: the direction is incoming, the '/' inside the number becomes '_', and AAC_LC
        // gives the .m4a extension.
        File file = new File(folder, "Calls/incoming/+1 555_0100.m4a");
        assertTrue(file.exists());
        // 400 ms lets the capture write audio before ACTION_STOP arrives as start id 2.
        Thread.sleep(400);
        controller.withIntent(new Intent(RecordingForegroundService.ACTION_STOP)).startCommand(0, 2);

        byte[] recorded = Files.readAllBytes(file.toPath());
        // The file may be longer than the fed bytes; only its start must equal them exactly.
        assertTrue(recorded.length >= pcm.length);
        assertArrayEquals(pcm, Arrays.copyOf(recorded, pcm.length));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void missingOrVanishedFolderShowsTheFolderErrorAndStops() throws Exception {
        String expected = app.getString(R.string.recording_error_folder_missing);
        // First case: no folder URI is saved at all.
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertEquals(expected, errorText());

        String treeUri = LocalDocumentsProvider.install(folder).toString();
        // Second case: the URI is saved, but the directory behind it is gone, and the same folder
        // error must show.
        assertTrue(folder.delete());
        saveFolder(treeUri);
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertEquals(expected, errorText());
    }

    @Test
    public void engineFailureReleasesTheSessionNotifiesVibratesUnlessDisabledAndStops() throws Exception {
        saveFolder(LocalDocumentsProvider.install(folder).toString());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
        // false runs first: the same ShadowVibrator serves both rounds and keeps a pattern once
        // one is set, so the absence of vibration can only be checked before any.
        for (boolean vibrationEnabled : new boolean[]{false, true}) {
            prefs().edit().putBoolean("vibration_enabled", vibrationEnabled).commit();
            RecordingForegroundService service = start().get();
            // The folder holds only this round's file, because the previous round deleted its own
            // file at the end.
            File file = folder.listFiles()[0];
            // A read error from the capture: the engine reports CAPTURE_READ_FAILED through the callback.
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            });
            // 500 ms gives the engine time to hit the failing read, report it and let the service
            // stop.
            Thread.sleep(500);

            assertEquals(app.getString(R.string.recording_failure_capture_read_failed), errorText());
            assertEquals(vibrationEnabled, vibrator.getPattern() != null);
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The session was released: the descriptor is closed, so the file can be removed.
            assertTrue(file.delete());
        }
    }

    @Test
    public void shellFailingOnStartDeletesTheCreatedFile() throws Exception {
        saveFolder(LocalDocumentsProvider.install(folder).toString());
        // The service is created but never started, so no session exists before the one built
        // below.
        RecordingForegroundService service = Robolectric.buildService(RecordingForegroundService.class).create().get();
        IShellService.Stub unreachable = new IShellService.Stub() {
            @Override
            public void startRecording(ParcelFileDescriptor descriptor, RecordingPlan plan, IRecordingCallback callback) throws RemoteException {
                throw new RemoteException("binder gone");
            }

            @Override
            public void stopRecording() {
            }
        };
        EnrichedCallData callData = new EnrichedCallData("5550100", null, false, 0L, CallDetectionMode.AUTOMATIC);
        RecordingPlan plan = new RecordingPlan(CapturePlanAudioPlayback.INSTANCE, null, false, RecordingCodec.FLAC, 0);
        // Constructing TransformScopeImpl with this service and a shell stub whose startRecording
        // throws RemoteException must fail with InitializationException.
        RecordingSession.InitializationException failure = assertThrows(RecordingSession.InitializationException.class,
                () -> new TransformScopeImpl(service, unreachable, callData, plan, service.getNotificationHelper()));

        // The RemoteException's message becomes the user-friendly message.
        assertEquals("binder gone", failure.getUserFriendlyMessage());
        // The file created for the session is gone again once the start has failed.
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void toastsFollowTheShowToastsSetting() {
        // show_toasts is unset here, so the first toast is shown.
        RecordingNotificationHelper helper = Robolectric.buildService(RecordingForegroundService.class).create().get().getNotificationHelper();
        helper.showToast("shown");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shown", ShadowToast.getTextOfLatestToast());

        prefs().edit().putBoolean("show_toasts", false).commit();
        helper.showToast("hidden");
        shadowOf(Looper.getMainLooper()).idle();
        // With show_toasts false, the latest toast is still the earlier one, so the second toast
        // was never shown.
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }
}
