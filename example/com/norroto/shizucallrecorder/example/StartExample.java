package com.norroto.shizucallrecorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import com.norroto.shizucallrecorder.data.call.EnrichedCallData;
import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioRecord;
import com.norroto.shizucallrecorder.data.recording.RecordingCodec;
import com.norroto.shizucallrecorder.data.recording.RecordingPlan;
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode;
import com.norroto.shizucallrecorder.services.recording.RecordingForegroundService;
import com.norroto.shizucallrecorder.stubs.LegacyQueryContentResolverShadow;
import com.norroto.shizucallrecorder.stubs.LocalDocumentsProvider;
import com.norroto.shizucallrecorder.stubs.PcmAudioSource;
import com.norroto.shizucallrecorder.stubs.ShizukuServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The start (README): records a call the way Android runs the app, under Robolectric. It does the
 * host's part only: the folder behind recording_folder_uri, the Shizuku server, the call audio (a
 * 16 kHz mono 16-bit PCM file played at real-time pace), and the start and stop intents.
 * Arguments are system properties: folder, pcm, and optionally source (an
 * AudioSource number), codec (a RecordingCodec name) and bitrate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyQueryContentResolverShadow.class)
public class StartExample {
    @Test
    public void recordCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(System.getProperty("folder", "recordings")).getAbsoluteFile();
        // pcm has no default, so without the property Path.of gets null and the test fails before
        // anything is installed.
        byte[] pcm = Files.readAllBytes(Path.of(System.getProperty("pcm")));
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number, while an unknown codec name makes valueOf throw instead.
        int source = Integer.getInteger("source", MediaRecorder.AudioSource.VOICE_CALL);
        RecordingCodec codec = RecordingCodec.valueOf(System.getProperty("codec", "AAC_LC"));
        int bitrate = Integer.getInteger("bitrate", 64_000);
        folder.mkdirs();
        // The snapshot taken before recording lets the final loop print only the files this run
        // wrote, even when the folder already holds recordings.
        List<Path> earlier = files(folder);

        // commit, unlike apply, writes the preference before it returns, so the folder is set
        // before the service is created.
        app.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE).edit()
                .putString("recording_folder_uri", LocalDocumentsProvider.install(folder).toString()).commit();
        ShizukuServerStandIn.install(app);
        // The PCM is keyed by the same source number the plan captures from, so that source is the
        // one that plays it.
        PcmAudioSource.install(Map.of(source, pcm));

        EnrichedCallData call = new EnrichedCallData("+15550100", null, true, System.currentTimeMillis(), CallDetectionMode.MANUAL);
        RecordingPlan plan = new RecordingPlan(new CapturePlanAudioRecord(source), null, false, codec, bitrate);
        Intent start = new Intent(app, RecordingForegroundService.class)
                .setAction(RecordingForegroundService.ACTION_START)
                .putExtra(RecordingForegroundService.EXTRA_CALL_DATA, call)
                .putExtra(RecordingForegroundService.EXTRA_RECORDING_PLAN, plan);
        // The service does not check for ACTION_START, so the extras are what make this a start;
        // it gets startId 1 here and 2 for the stop.
        ServiceController<RecordingForegroundService> service =
                Robolectric.buildService(RecordingForegroundService.class, start).create().startCommand(0, 1);
        // Runs what the start command left queued on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();

        // The PCM plays at 32,000 bytes a second (16,000 samples of 2 bytes), so this waits for
        // its length plus 200 ms: a 320,000-byte file gives 10,000 + 200 = 10,200 ms.
        Thread.sleep(pcm.length * 1000L / 32_000 + 200);
        // The stop intent names no component because onStartCommand looks only at its action.
        service.withIntent(new Intent(RecordingForegroundService.ACTION_STOP)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        for (Path file : files(folder)) {
            if (!earlier.contains(file)) {
                System.out.println("Recorded " + folder.getName() + "/" + folder.toPath().relativize(file)
                        + " (" + file.toFile().length() + " bytes)");
            }
        }
    }

    private static List<Path> files(File folder) throws IOException {
        // Files.walk keeps directories open while it streams, so try-with-resources closes it; the
        // filter drops the folder itself and its subfolders and keeps files at any depth.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).toList();
        }
    }
}
