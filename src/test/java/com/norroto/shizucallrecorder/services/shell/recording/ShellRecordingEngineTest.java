/*
 * Drives ShellRecordingEngine, and ShellService in front of it, directly under Robolectric, with
 * PCM fed through PcmAudioSource or a ShadowAudioRecord source provider. It reads the output file
 * back as native-order 16-bit samples. Each engine runs start, an optional pause and resume, then
 * stop, with sleeps that give the engine's capture time to run in between. Failures reach a plain
 * IRecordingCallback that collects them into a list the tests compare.
 */
package com.norroto.shizucallrecorder.services.shell.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.norroto.shizucallrecorder.IRecordingCallback;
import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioPlayback;
import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioRecord;
import com.norroto.shizucallrecorder.data.recording.RecordingCodec;
import com.norroto.shizucallrecorder.data.recording.RecordingFailure;
import com.norroto.shizucallrecorder.data.recording.RecordingPlan;
import com.norroto.shizucallrecorder.services.shell.ShellService;
import com.norroto.shizucallrecorder.stubs.PcmAudioSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShellRecordingEngineTest {
    private static final int MIC = MediaRecorder.AudioSource.MIC;
    /**
     * The split test expects the playback capture to read the source keyed by REMOTE_SUBMIX.
     */
    private static final int PLAYBACK = MediaRecorder.AudioSource.REMOTE_SUBMIX;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Failures can be added while the test thread reads them, so the list is a
     * CopyOnWriteArrayList.
     */
    private final List<RecordingFailure> failures = new CopyOnWriteArrayList<>();
    private final IRecordingCallback callback = new IRecordingCallback() {
        @Override
        public void onRecordingFailure(RecordingFailure failure) {
            failures.add(failure);
        }

        @Override
        public IBinder asBinder() {
            // The callback is handed straight to the engine, not across a binder, so it has no
            // binder.
            return null;
        }
    };
    private File file;

    private ParcelFileDescriptor output() throws Exception {
        // Each call replaces file, so recordedSamples reads the file of the latest output().
        file = temporaryFolder.newFile();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private static byte[] pcm(short... samples) {
        // Two bytes per sample in native order, the same order in which recordedSamples reads them
        // back.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        return buffer.array();
    }

    private short[] recordedSamples() throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
        // The division drops a trailing odd byte.
        short[] samples = new short[buffer.remaining() / 2];
        buffer.asShortBuffer().get(samples);
        return samples;
    }

    private static RecordingPlan monoPlan() {
        return new RecordingPlan(new CapturePlanAudioRecord(MIC), null, false, RecordingCodec.AAC_LC, 64_000);
    }

    @Test
    public void shellServiceRecordsTheFedAudioAndClosesTheFileOnStop() throws Exception {
        // The extremes 32767 and -32768 are included, and the start of the file must hold every
        // fed byte unchanged.
        byte[] fed = pcm((short) 1000, (short) -2000, (short) 3000, (short) 32767, (short) -32768);
        PcmAudioSource.install(Map.of(MIC, fed));
        ShellService service = new ShellService();
        ParcelFileDescriptor descriptor = output();

        service.startRecording(descriptor, monoPlan(), callback);
        Thread.sleep(100);
        service.stopRecording();

        byte[] recorded = Files.readAllBytes(file.toPath());
        // Stopping after 100 ms still leaves more bytes than were fed; only the first fed.length
        // bytes must match.
        assertTrue(recorded.length > fed.length);
        assertArrayEquals(fed, java.util.Arrays.copyOf(recorded, fed.length));
        // getFd throwing shows that stop closed the descriptor.
        assertThrows(IllegalStateException.class, descriptor::getFd);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void splitPlanInterleavesPrimaryLeftAndSecondaryRight() throws Exception {
        // Quiet samples stay under the VAD floor, so no ducking scales them.
        PcmAudioSource.install(Map.of(MIC, pcm((short) 10, (short) 20, (short) 30), PLAYBACK, pcm((short) -1, (short) -2, (short) -3)));
        ShellRecordingEngine engine = new ShellRecordingEngine();
        engine.start(output(), new RecordingPlan(new CapturePlanAudioRecord(MIC), CapturePlanAudioPlayback.INSTANCE, true, RecordingCodec.AAC_LC, 64_000), callback);
        Thread.sleep(100);
        engine.stop();

        short[] samples = recordedSamples();
        // Traced: mic 10, 20, 30 on the left and playback -1, -2, -3 on the right give 10, -1, 20,
        // -2, 30, -3, followed here by 0, 0.
        assertArrayEquals(new short[]{10, -1, 20, -2, 30, -3, 0, 0}, java.util.Arrays.copyOf(samples, 8));
    }

    @Test
    public void audioReadWhilePausedIsDroppedWithoutAGap() throws Exception {
        short[] counter = new short[16_000];
        for (short i = 0; i < counter.length; i++) {
            // Each sample equals its index, so consecutive recorded samples differ by exactly 1
            // unless audio is missing.
            counter[i] = i;
        }
        PcmAudioSource.install(Map.of(MIC, pcm(counter)));
        ShellRecordingEngine engine = new ShellRecordingEngine();
        engine.start(output(), monoPlan(), callback);
        Thread.sleep(150);
        // A 200 ms pause between two 150 ms stretches must leave exactly one gap in the counter.
        engine.pause();
        Thread.sleep(200);
        engine.resume();
        Thread.sleep(150);
        engine.stop();

        short[] samples = recordedSamples();
        int jumps = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i] != samples[i - 1] + 1) {
                jumps++;
                // about 200 ms of audio is missing, not replaced by silence
                assertTrue(samples[i] - samples[i - 1] > 1600);
            }
        }
        // Exactly one jump: the pause causes no other gap and inserts no silence.
        assertEquals(1, jumps);
    }

    @Test
    public void readErrorReportsCaptureReadFailedAndStops() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Every read fails with ERROR_DEAD_OBJECT from the start.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        ParcelFileDescriptor descriptor = output();
        new ShellRecordingEngine().start(descriptor, monoPlan(), callback);
        Thread.sleep(500);

        // One CAPTURE_READ_FAILED arrives without any stop call, and the engine closes the
        // descriptor itself.
        assertEquals(List.of(RecordingFailure.CAPTURE_READ_FAILED), failures);
        assertThrows(IllegalStateException.class, descriptor::getFd);
    }

    @Test
    public void stopDuringAReadReportsNoFailureAndDoesNotStall() throws Exception {
        // Every read takes 300 ms, so stop() closes both captures while the first primary read runs.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        ShellRecordingEngine engine = new ShellRecordingEngine();
        engine.start(output(), new RecordingPlan(new CapturePlanAudioRecord(MIC), CapturePlanAudioPlayback.INSTANCE, false, RecordingCodec.AAC_LC, 64_000), callback);
        Thread.sleep(100);
        long stopStarted = System.nanoTime();
        engine.stop();

        // stop must return in under 1.9 s despite 300 ms reads, and closing the captures must not
        // be reported as a failure.
        assertTrue(System.nanoTime() - stopStarted < 1_900_000_000L);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void codecsTheEncoderRefusesReportCaptureStartFailed() throws Exception {
        // No audio is fed. Both starts below return normally and report through the callback
        // instead of throwing.
        PcmAudioSource.install(Map.of());
        ShellRecordingEngine engine = new ShellRecordingEngine();
        engine.start(output(), new RecordingPlan(new CapturePlanAudioRecord(MIC), null, false, RecordingCodec.HE_AAC_V2, 64_000), callback);
        // HE_AAC_V2 at 64000 with the flag false and HE_AAC at 16000 with the flag true are both
        // refused, and each is reported once.
        engine.start(output(), new RecordingPlan(new CapturePlanAudioRecord(MIC), null, true, RecordingCodec.HE_AAC, 16_000), callback);

        assertEquals(List.of(RecordingFailure.CAPTURE_START_FAILED, RecordingFailure.CAPTURE_START_FAILED), failures);
    }

    @Test
    public void secondStartWhileActiveThrows() throws Exception {
        PcmAudioSource.install(Map.of());
        ShellRecordingEngine engine = new ShellRecordingEngine();
        engine.start(output(), monoPlan(), callback);
        try {
            // A second start on an active engine throws IllegalStateException rather than
            // reporting through the callback.
            assertThrows(IllegalStateException.class, () -> engine.start(output(), monoPlan(), callback));
        } finally {
            // stop in finally ends the first recording even when the assertion fails.
            engine.stop();
        }
    }

    @Test
    public void parseAudioRecordErrorNamesKnownCodes() {
        assertEquals("ERROR_DEAD_OBJECT", AudioCaptureKt.parseAudioRecordError(AudioRecord.ERROR_DEAD_OBJECT));
        // Known codes map to their constant name, and other codes to their decimal value.
        assertEquals("-77", AudioCaptureKt.parseAudioRecordError(-77));
    }
}
