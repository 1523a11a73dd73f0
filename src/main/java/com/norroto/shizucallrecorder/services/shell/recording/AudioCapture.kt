/*
 * Reads call audio in the shell process and shapes it for the encoder. A source is started, read
 * block by block into a ByteBuffer, and stopped. Separately, the instance built with the plan
 * turns one block from a primary source, plus an optional one from a secondary, into 16-bit PCM,
 * ducking each stream while the other is active. The ducking state lives in the instance, so it
 * carries over from block to block. The source subclasses pass no plan, so process fails on them.
 */
package com.norroto.shizucallrecorder.services.shell.recording

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioRecord
import com.norroto.shizucallrecorder.data.recording.RecordingPlan
import com.norroto.shizucallrecorder.services.shell.recording.processing.PcmVadDuckingProcessor
import com.norroto.shizucallrecorder.services.shell.utils.FakeContext
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Audio capture in the shell process, in two roles:
 * - a capture source (the classes the plans create): mono 16 kHz 16-bit PCM from an [AudioRecord]
 *   on [audioSource], built as the shell identity ([FakeContext]);
 * - the processing stage (built with the plan): [process] turns the blocks read from the sources
 *   into the PCM the encoder takes.
 */
open class AudioCapture(
    private val plan: RecordingPlan?,
    private val audioSource: Int = MediaRecorder.AudioSource.REMOTE_SUBMIX,
) {
    private val ducking = PcmVadDuckingProcessor()
    private var audioRecord: AudioRecord? = null

    @SuppressLint("MissingPermission")
    fun start() {
        val record = AudioRecord.Builder()
            .setAudioSource(audioSource)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE_HZ)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setContext(FakeContext.instance.value)
            .build()
        // Stored before the checks, so that stop can still release a record that failed to
        // initialize or to start.
        audioRecord = record
        // A failed initialization or start makes check throw IllegalStateException.
        check(record.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord for source $audioSource is not initialized." }
        record.startRecording()
        check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "AudioRecord for source $audioSource did not start recording." }
    }

    /** @return the bytes read into [buffer] from its position, or AudioRecord's negative error code */
    fun read(buffer: ByteBuffer): Int = checkNotNull(audioRecord) { "Capture was not started." }.read(buffer, buffer.remaining())

    fun stop() {
        // The field is cleared first, so a second stop, or one after a failed stop, returns at
        // once, and release runs even when AudioRecord.stop throws.
        val record = audioRecord ?: return
        audioRecord = null
        try {
            record.stop()
        } finally {
            record.release()
        }
    }

    /**
     * False when capture has not started or there is no active recording configuration.
     */
    fun isCaptureSilenced(): Boolean = audioRecord?.activeRecordingConfiguration?.isClientSilenced ?: false

    /**
     * Writes the samples of one block into [out], from its position: the primary samples as they
     * are for a single stream; with two streams each ducked by its VAD state, then interleaved
     * (primary left) when the plan splits the channels, else mixed into one channel. A secondary
     * read shorter than the primary one is padded with silence.
     *
     * @return the number of bytes written to [out]
     */
    fun process(primary: ByteBuffer, primaryRead: Int, secondary: ByteBuffer?, secondaryRead: Int, out: ByteBuffer): Int {
        // Split means two output channels per sample, even when there is only one stream.
        val split = checkNotNull(plan) { "A capture source has no processing plan." }.isAudioChannelSplitEnabled
        val start = out.position()
        // Samples are two bytes each, so an odd trailing byte is ignored: 960 bytes read give 480
        // samples.
        for (i in 0 until primaryRead / 2) {
            var left = primary.getShort(i * 2).toFloat()
            if (secondary == null) {
                out.putShort(left.toInt().toShort())
                // With no secondary stream, split output pairs each sample with a silent right
                // channel.
                if (split) out.putShort(0)
                continue
            }
            // A secondary sample counts only when both its bytes were read: with 100 secondary
            // bytes, samples 0 to 49 are used and later ones are 0.
            var right = if (i * 2 + 1 < secondaryRead) secondary.getShort(i * 2).toFloat() else 0f
            val primaryState = ducking.primaryState
            val secondaryState = ducking.secondaryState
            // Both VAD states are updated before either ducking decision, so each stream is judged
            // against the other's state for this same sample.
            primaryState.updateVad(abs(left))
            secondaryState.updateVad(abs(right))
            PcmVadDuckingProcessor.processDuckingState(primaryState, primaryState.vadActive, secondaryState.vadActive)
            PcmVadDuckingProcessor.processDuckingState(secondaryState, secondaryState.vadActive, primaryState.vadActive)
            left *= primaryState.currentDuckingMultiplier
            right *= secondaryState.currentDuckingMultiplier
            if (split) {
                out.putShort(left.toInt().toShort())
                out.putShort(right.toInt().toShort())
            } else {
                // The mix is clamped rather than wrapped, so a ducked sum of 40,000 gives 32,767,
                // not a negative value.
                out.putShort((left + right).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            }
        }
        // The count is in bytes: 480 samples give 960 in one channel and 1,920 when split.
        return out.position() - start
    }

    private companion object {
        const val SAMPLE_RATE_HZ = 16_000
    }
}

/** Captures what the device plays (the remote submix, which the shell user may record). */
class AudioPlaybackCapture : AudioCapture(null)

/** Captures the plan's [CapturePlanAudioRecord.audioSource]. */
class AudioRecordCapture(plan: CapturePlanAudioRecord) : AudioCapture(null, plan.audioSource)

/** @return the name of an AudioRecord error code, or the number when it is not one of them */
fun parseAudioRecordError(code: Int): String = when (code) {
    /**
     * For example, AudioRecord.ERROR_INVALID_OPERATION gives its name, while 5 gives "5".
     */
    AudioRecord.ERROR -> "ERROR"
    AudioRecord.ERROR_BAD_VALUE -> "ERROR_BAD_VALUE"
    AudioRecord.ERROR_INVALID_OPERATION -> "ERROR_INVALID_OPERATION"
    AudioRecord.ERROR_DEAD_OBJECT -> "ERROR_DEAD_OBJECT"
    else -> code.toString()
}
