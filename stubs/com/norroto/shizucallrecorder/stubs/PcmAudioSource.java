package com.norroto.shizucallrecorder.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the microphone and the call audio: feeds Robolectric's AudioRecord with 16 kHz
 * mono 16-bit PCM at real-time pace, then silence, as a live call does.
 */
public final class PcmAudioSource implements ShadowAudioRecord.AudioRecordSource {
    private static final int BYTES_PER_SECOND = 16_000 * 2;

    private final byte[] pcm;
    private int served;
    private long startNanos;

    private PcmAudioSource(byte[] pcm) {
        this.pcm = pcm;
    }

    /**
     * Feeds each AudioRecord the PCM given for its audio source (silence for other sources), one
     * source object per AudioRecord, as Robolectric asks on every read.
     */
    public static void install(Map<Integer, byte[]> pcmByAudioSource) {
        Map<AudioRecord, PcmAudioSource> sources = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                r -> new PcmAudioSource(pcmByAudioSource.getOrDefault(r.getAudioSource(), new byte[0]))));
    }

    @Override
    public synchronized int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        if (served == 0) {
            startNanos = System.nanoTime();
        }
        int count = Math.min(sizeInBytes, buffer.remaining());
        for (int i = 0; i < count; i++, served++) {
            buffer.put(served < pcm.length ? pcm[served] : 0);
        }
        long dueNanos = startNanos + served * 1_000_000_000L / BYTES_PER_SECOND;
        long waitNanos = dueNanos - System.nanoTime();
        // isBlocking is ignored: every read waits until real time catches up, where a non-blocking
        // AudioRecord read returns at once with what is buffered.
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return count;
    }
}
