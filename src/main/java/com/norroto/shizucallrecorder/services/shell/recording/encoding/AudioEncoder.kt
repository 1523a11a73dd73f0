/*
 * Encodes 16-bit PCM audio at 16 kHz with MediaCodec and writes the encoded stream through a
 * MediaMuxer into the given file descriptor. The constructor checks the channel count against the
 * codec's limits, then configures and starts the encoder. If any of those steps throws, it
 * releases both the codec and the muxer itself. Callers feed PCM through encode, which fills input
 * buffers, stamps each one with a timestamp derived from the bytes consumed, and drains output
 * between buffers. drainOutput adds the muxer track and starts the muxer on the first output
 * format change, then writes samples to it. release can be called repeatedly, and after it encode
 * throws while drainOutput returns at once.
 */
package com.norroto.shizucallrecorder.services.shell.recording.encoding

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.norroto.shizucallrecorder.data.recording.RecordingCodec
import com.norroto.shizucallrecorder.utils.AppLogger
import java.io.FileDescriptor
import java.nio.ByteBuffer

class AudioEncoder(
    sink: FileDescriptor,
    private val codec: RecordingCodec,
    private val channelCount: Int,
    bitrate: Int,
) {
    val mediaCodec: MediaCodec = MediaCodec.createEncoderByType(codec.mimeType)
    private val mediaMuxer: MediaMuxer = MediaMuxer(sink, codec.outputFormat)
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Track index returned by the muxer; it stays -1 until the first output format change and is
     * reset to -1 on release.
     */
    private var audioTrack = -1
    private var muxerStarted = false
    /**
     * Set only after start succeeds, so release calls stop only on a codec that was started.
     */
    var codecStarted = false
    var inputEnded = false
    var released = false

    init {
        // The codec and muxer above already exist, and a throw here leaves the caller no object
        // to release them on, so they are released before the failure goes on.
        try {
            val mimeType = codec.mimeType

            // The minimum applies only to two-channel input, and only for codecs that declare one.
            if (channelCount == 2) {
                val minStereoBitRate = codec.minStereoBitRate
                if (minStereoBitRate != null && bitrate < minStereoBitRate) {
                    throw IllegalArgumentException(
                        "Bitrate is too low to encode stereo audio with codec '${codec.name}'. It must be at least $minStereoBitRate raw kbp.",
                    )
                }
            }

            if (channelCount == 1 && codec.isStereoOnly) {
                throw IllegalArgumentException("Codec '${codec.name}' only supports stereo audio. Mono audio is not supported.")
            }

            val format =
                MediaFormat.createAudioFormat(
                    mimeType,
                    SAMPLE_RATE_HZ,
                    channelCount,
                )
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            // Room for 40 ms of 16-bit audio at 16 kHz: 640 frames take 2560 bytes in stereo and
            // 1280 bytes in mono.
            val inputBufferSize = (if (channelCount == 2) 1280 else 640) * 2
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputBufferSize)

            when (mimeType) {
                MediaFormat.MIMETYPE_AUDIO_AAC -> {
                    codec.profile?.let { profile ->
                        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile.toInt())
                    }
                }

                MediaFormat.MIMETYPE_AUDIO_FLAC -> {
                    // Replaces the bitrate set above with 0 for FLAC.
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 0)
                }
            }

            // A failed capability query only logs a warning, leaving the format in the codec's
            // default bitrate mode.
            runCatching {
                val codecInfo = mediaCodec.codecInfo
                val encoderCaps = codecInfo.getCapabilitiesForType(mimeType).encoderCapabilities

                if (encoderCaps != null && encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                    AppLogger.d("VBR encoding mode is supported and has been enabled for ${codec.key}")
                }
            }.onFailure { e ->
                AppLogger.w(
                    "Failed to query codec capabilities for VBR support. Skipping.",
                    e,
                )
            }

            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            mediaCodec.start()
            codecStarted = true
        } catch (e: Throwable) {
            release()
            throw e
        }
    }

    fun encode(
        pcm: ByteBuffer,
        startTimeUs: Long,
    ) {
        // Any call after release fails here rather than touching a released codec.
        check(!released) { "AudioEncoder has already been released." }

        // 16-bit PCM: two bytes per sample per channel
        val bytesPerFrame = channelCount * 2
        // Counts only the bytes queued in this call, so timestamps restart from startTimeUs on
        // every call.
        var bytesConsumedTotal = 0

        while (pcm.hasRemaining()) {
            // Output buffers are freed before each request for an input buffer.
            drainOutput(endOfStream = false)

            // Wait for MediaCodec to return a reusable input buffer, draining output
            // while waiting. The index stays negative if the encoder gets released.
            var inputBufferIndex = -1
            while (!released) {
                inputBufferIndex =
                    mediaCodec.dequeueInputBuffer(INPUT_BUFFER_TIMEOUT_US)

                if (inputBufferIndex >= 0) {
                    break
                }

                drainOutput(endOfStream = false)
            }
            if (inputBufferIndex < 0) {
                // Returns without the final drain, and whatever PCM is left stays unconsumed in
                // pcm.
                return
            }

            val inputBuffer = checkNotNull(mediaCodec.getInputBuffer(inputBufferIndex)) { "MediaCodec returned a null input buffer." }

            // Resets position and limit so the buffer's whole capacity is free to write.
            inputBuffer.clear()

            val copyCount = minOf(pcm.remaining(), inputBuffer.remaining())
            // ByteBuffer.put(ByteBuffer) throws if the source holds more than the target can take,
            // so a larger source is narrowed by its limit to copyCount bytes and then restored,
            // leaving its position copyCount bytes further on.
            if (copyCount == pcm.remaining()) {
                inputBuffer.put(pcm)
            } else {
                val oldLimit = pcm.limit()
                pcm.limit(pcm.position() + copyCount)
                inputBuffer.put(pcm)
                pcm.limit(oldLimit)
            }

            // Example: mono has 2 bytes per frame, so after 32000 bytes the offset is 16000 frames
            // and the timestamp is startTimeUs plus 1,000,000 microseconds.
            val frameOffset = bytesConsumedTotal / bytesPerFrame.toLong()
            val presentationTimeUs =
                startTimeUs +
                    frameOffset *
                    1_000_000L /
                    SAMPLE_RATE_HZ

            mediaCodec.queueInputBuffer(
                inputBufferIndex,
                0,
                copyCount,
                presentationTimeUs,
                0,
            )

            bytesConsumedTotal += copyCount
        }

        // Collects output the queued buffers have already produced, without waiting for end of
        // stream.
        drainOutput(endOfStream = false)
    }

    fun release() {
        // Repeat calls return here, so release can run on the constructor's failure path and again
        // from the caller.
        if (released) return

        released = true

        // Each step runs in its own runCatching so that one failing stop or release does not skip
        // the rest; the codec is handled first, then the muxer.
        runCatching {
            if (codecStarted) {
                mediaCodec.stop()
            }
        }.onFailure { e ->
            AppLogger.w("Failed to stop MediaCodec.", e)
        }

        runCatching {
            mediaCodec.release()
        }.onFailure { e ->
            AppLogger.w("Failed to release MediaCodec.", e)
        }
        codecStarted = false

        runCatching {
            // MediaMuxer.stop throws on a muxer that never started, which is the case when no
            // output format change arrived.
            if (muxerStarted) {
                mediaMuxer.stop()
            }
        }.onFailure { e ->
            AppLogger.w("Failed to stop MediaMuxer.", e)
        }

        runCatching {
            mediaMuxer.release()
        }.onFailure { e ->
            AppLogger.w("Failed to release MediaMuxer.", e)
        }
        muxerStarted = false

        audioTrack = -1
    }

    fun drainOutput(endOfStream: Boolean) {
        // Loops until no output is ready or, when endOfStream is true, until a buffer flagged end
        // of stream arrives; release also ends the loop.
        while (!released) {
            when (
                val outputBufferIndex =
                    mediaCodec.dequeueOutputBuffer(
                        bufferInfo,
                        OUTPUT_BUFFER_TIMEOUT_US,
                    )
            ) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // With endOfStream true, the loop keeps polling instead of leaving.
                    if (!endOfStream) {
                        break
                    }
                }

                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer takes its track only before start, so a second format change
                    // cannot be applied.
                    if (muxerStarted) {
                        error("MediaCodec output format changed after MediaMuxer started.")
                    }

                    audioTrack = mediaMuxer.addTrack(mediaCodec.outputFormat)
                    mediaMuxer.start()
                    muxerStarted = true
                    AppLogger.i("MediaMuxer started. codec=${codec.key}, track=$audioTrack")
                }

                else -> {
                    if (outputBufferIndex >= 0) {
                        try {
                            val outputBuffer =
                                mediaCodec.getOutputBuffer(
                                    outputBufferIndex,
                                )

                            // Codec config buffers are not written as samples; the muxer gets its
                            // track format from the output format change instead.
                            val isConfigBuffer =
                                bufferInfo.flags and
                                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0

                            if (outputBuffer != null && !isConfigBuffer && bufferInfo.size > 0) {
                                // Encoded data arriving before the format change would have no
                                // track to go to, so this fails instead.
                                check(muxerStarted && audioTrack >= 0) {
                                    "Attempted to write encoded audio before MediaMuxer started."
                                }

                                mediaMuxer.writeSampleData(
                                    audioTrack,
                                    outputBuffer,
                                    bufferInfo,
                                )
                            }
                        } finally {
                            // Released in finally so the codec gets the buffer back even if
                            // writing the sample throws.
                            mediaCodec.releaseOutputBuffer(
                                outputBufferIndex,
                                false,
                            )
                        }

                        val streamEnded =
                            bufferInfo.flags and
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0

                        if (streamEnded) {
                            break
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Used both to configure the format and to turn byte counts into timestamps.
         */
        private const val SAMPLE_RATE_HZ = 16_000
        /**
         * 1 ms waits keep the encode and drain loops polling instead of blocking for long.
         */
        private const val INPUT_BUFFER_TIMEOUT_US = 1_000L
        private const val OUTPUT_BUFFER_TIMEOUT_US = 1_000L
    }
}
