package com.norroto.shizucallrecorder.services.shell.recording

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.os.ParcelFileDescriptor
import android.os.Process
import com.norroto.shizucallrecorder.IRecordingCallback
import com.norroto.shizucallrecorder.data.recording.RecordingFailure
import com.norroto.shizucallrecorder.data.recording.RecordingPlan
import com.norroto.shizucallrecorder.services.shell.recording.encoding.AudioEncoder
import com.norroto.shizucallrecorder.utils.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Objects
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Recording pipeline that lives inside the shell runtime.
 *
 * ## Recording Pipeline Map
 * ```
 * [ AudioRecord ] ==(raw PCM)==> [ AudioCapture ] ==(encoding)==> [ AudioEncoder ] ==> [ FD ]
 * ```
 *
 * Audio capture uses one producer thread and one consumer thread:
 * - EncoderThread: Priority is set to -2. It runs AudioCapture processing and
 *   Encoder logic (encoding PCM and writing it to the FD).
 * - CaptureThread: Priority is set to -16.
 *   It only fills the AudioFrame instances (storing both the read byte counts
 *   and their respective buffers) and hands them off to the queue.
 * */
@SuppressLint("NewApi")
class ShellRecordingEngine {

    /**
     * Reusable capture buffers passed between the capture and encoder threads,
     * together with the number of valid bytes read into each.
     * */
    private class AudioFrame(isAudioChannelSplitEnabled: Boolean) {
        /**
         * 640 bytes hold 320 16-bit samples, which is 20 ms at the 16 kHz rate used for
         * timestamps.
         */
        val primaryBuffer: ByteBuffer = ByteBuffer.allocateDirect(640)
            .order(ByteOrder.nativeOrder())
        val secondaryBuffer: ByteBuffer? = if (isAudioChannelSplitEnabled) ByteBuffer.allocateDirect(640)
            .order(ByteOrder.nativeOrder()) else null
        // The number of valid PCM bytes currently stored in the Audio buffer.
        @JvmField var primaryRead: Int = 0
        @JvmField var secondaryRead: Int = 0
    }

    private val recordingActive = AtomicBoolean(false)
    private val recordingPaused = AtomicBoolean(false)
    /**
     * On process exit the hook runs stop(), so the encoder can still be finalized.
     */
    private val shutdownHookThread: Thread = Thread({ stop() }, "ShellRecordingEngine-ShutdownHook")

    /**
     * Number of audio buffers allocated at start.
     * */
    private val poolSize = 100

    /**
     * Both queues hold the whole pool, and only poolSize frames exist. That means put() on either
     * queue never blocks.
     */
    private val emptyQueue = ArrayBlockingQueue<AudioFrame>(poolSize)
    private val readyQueue = ArrayBlockingQueue<AudioFrame>(poolSize)

    private var captureThread: Thread? = null
    private var encoderThread: Thread? = null
    private var primaryCapture: AudioCapture? = null
    private var secondaryCapture: AudioCapture? = null
    private var encoder: AudioEncoder? = null
    private var recordingCallback: IRecordingCallback? = null
    private var outputFile: ParcelFileDescriptor? = null
    private var currentPlan: RecordingPlan? = null

    fun start(outputFile: ParcelFileDescriptor, plan: RecordingPlan, recordingCallback: IRecordingCallback) = synchronized(this) {
        // Mark the engine as active. Only one recording session is allowed at once.
        if (!recordingActive.compareAndSet(false, true)) throw IllegalStateException("A recording session is already active.")

        // Any failure during setup is reported as a start failure. stop() then frees whatever was
        // created, since recordingActive is already true.
        try {
            // Store callbacks & output target for this active session.
            this.recordingCallback = recordingCallback
            this.outputFile = outputFile
            this.currentPlan = plan
            // A new session always starts unpaused.
            recordingPaused.set(false)

            AppLogger.i("Recording session accepted. primary=${plan.primary}, secondary=${plan.secondary}, " +
                    "isAudioChannelSplitEnabled=${plan.isAudioChannelSplitEnabled}, codec=${plan.codec.key}, bitrate=${plan.bitrate}, poolSize=$poolSize")

            // Clear any reusable buffers to start the new session cleanly.
            emptyQueue.clear()
            readyQueue.clear()
            // Each frame gets a secondary buffer only when the plan has a secondary source.
            repeat(poolSize) { emptyQueue.add(AudioFrame(plan.secondary != null)) }
            primaryCapture = plan.primary.createCapture()
            secondaryCapture = plan.secondary?.createCapture()

            // Configure the shared audio encoder for the selected capture channel layout.
            val channelCount = if (plan.isAudioChannelSplitEnabled) 2 else 1
            // A missing descriptor throws here and ends up in the start-failure path.
            encoder = AudioEncoder(Objects.requireNonNull(outputFile.fileDescriptor), plan.codec, channelCount, plan.bitrate)

            // Captures start before the threads, so the first read has a running source.
            primaryCapture!!.start()
            secondaryCapture?.start()

            // Start the Encoding thread, this only encodes audio buffers.
            encoderThread = thread(name = "ShellRecordingEngine-EncoderThread") {
                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
                val deviceReadyQueue = readyQueue
                val pool = emptyQueue
                val plan = currentPlan ?: return@thread
                val encodeErrorType = RecordingFailure.CAPTURE_READ_FAILED

                val audioCapture = AudioCapture(plan)
                // Two 640-byte blocks interleaved into one buffer when channels are split.
                val audioConversionBuffer = ByteBuffer.allocateDirect(if (plan.isAudioChannelSplitEnabled) 1280 else 640).order(ByteOrder.nativeOrder())
                var processedBlocks = 0L
                var emittedAudioFrames = 0L

                try {
                    // The loop keeps running while frames remain queued after stop, so audio
                    // already captured reaches the encoder.
                    while (recordingActive.get() || deviceReadyQueue.isNotEmpty() ) {
                        // Wait up to 100 ms for a captured frame.
                        val audioFrame = deviceReadyQueue.poll(100L, TimeUnit.MILLISECONDS) ?: continue
                        processedBlocks++
                        audioConversionBuffer.clear()

                        // See AudioCapture#process() for how interleaved audio buffers are created.
                        val pcmByteCount = audioCapture.process(audioFrame.primaryBuffer, audioFrame.primaryRead, audioFrame.secondaryBuffer, audioFrame.secondaryRead, audioConversionBuffer)

                        // A non-positive result recycles the frame without advancing the
                        // timestamp.
                        if (pcmByteCount <= 0) {
                            AppLogger.w("Audio processing failed for frame $processedBlocks, it returned $pcmByteCount. Skipping this frame.")
                            pool.put(audioFrame)
                            continue
                        }

                        // 16-bit samples, one or two channels.
                        val audioFrameCount = pcmByteCount / ((if (plan.isAudioChannelSplitEnabled) 2 else 1) * 2)
                        // Timestamps are derived from a 16 kHz sample rate.
                        val presentationTimeUs = emittedAudioFrames * 1_000_000L / 16_000L
                        audioConversionBuffer.flip()

                        // Local copy of the field, which stop() may clear to null.
                        val encoder = encoder
                        encoder?.encode(audioConversionBuffer, presentationTimeUs)
                        require(audioFrameCount >= 0) { "frameCount must not be negative." }
                        emittedAudioFrames += audioFrameCount

                        // Return the audio frame object back to the shared pool so the other thread can reuse it.
                        if (processedBlocks % 500 == 0L) AppLogger.d("Audio encoding running. blocks=$processedBlocks, ptsUs=$presentationTimeUs")
                        pool.put(audioFrame)
                    }
                } catch (failure: Throwable) {
                    AppLogger.e("Audio encoding loop failed.", failure)
                    reportFailure(encodeErrorType)
                    stop()
                    return@thread
                }
            }

            // Start the capture thread (producer)
            captureThread = thread(name = "ShellRecordingEngine-CaptureThread") {
                // Capture runs at audio priority, above the encoding thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                val deviceReadyQueue = readyQueue
                val pool = emptyQueue
                val active = recordingActive
                val readErrorType = RecordingFailure.CAPTURE_READ_FAILED
                val emptyQueueWaitTimeoutMs = 5L

                // Throws into the catch below, so a missing capture is reported and the session
                // stopped.
                val primaryAudioSource = checkNotNull(primaryCapture)
                val secondaryAudioSource = secondaryCapture
                val fallbackPrimaryBuffer = ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder())
                val fallbackSecondaryBuffer = if (secondaryAudioSource != null) ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder()) else null
                var consecutiveZeroPrimaryReads = 0L
                var consecutiveZeroSecondaryReads = 0L
                var droppedFrames = 0L

                try {
                    while (active.get()) {
                        // A short wait keeps the read loop going. When no frame is free, the block
                        // is still read into the fallback buffers and then dropped, so the device
                        // buffer keeps being emptied.
                        val audioFrame = pool.poll(emptyQueueWaitTimeoutMs, TimeUnit.MILLISECONDS)

                        val primaryBuffer = audioFrame?.primaryBuffer ?: fallbackPrimaryBuffer
                        val secondaryBuffer = audioFrame?.secondaryBuffer ?: fallbackSecondaryBuffer

                        primaryBuffer.clear()
                        val primaryBytesRead = primaryAudioSource.read(primaryBuffer)
                        // A negative count is an AudioRecord error code and ends capture.
                        if (primaryBytesRead < 0) throw IllegalStateException("Primary audio capture failed: ${parseAudioRecordError(primaryBytesRead)}")
                        if (primaryBytesRead == 0) {
                            consecutiveZeroPrimaryReads++
                            if (consecutiveZeroPrimaryReads % 50L == 0L) AppLogger.w("Primary audio capture is returning 0 bytes (${consecutiveZeroPrimaryReads} consecutive zero-byte reads). Was reported as silenced by Android? --> ${primaryCapture!!.isCaptureSilenced()}")
                        } else consecutiveZeroPrimaryReads = 0L
                        // On a zero-byte read the buffer is left cleared, and 0 is recorded as its
                        // valid length.
                        if (primaryBytesRead > 0) {
                            primaryBuffer.limit(primaryBytesRead)
                            primaryBuffer.position(0)
                        }

                        var secondaryBytesRead = 0
                        if (secondaryAudioSource != null && secondaryBuffer != null) {
                            secondaryBuffer.clear()
                            secondaryBytesRead = secondaryAudioSource.read(secondaryBuffer)
                            if (secondaryBytesRead < 0) throw IllegalStateException("Secondary audio capture failed: ${parseAudioRecordError(secondaryBytesRead)}")
                            if (secondaryBytesRead == 0) {
                                consecutiveZeroSecondaryReads++
                                if (consecutiveZeroSecondaryReads % 50L == 0L) AppLogger.w("Secondary audio capture is returning 0 bytes (${consecutiveZeroSecondaryReads} consecutive zero-byte reads). Was reported as silenced by Android? --> ${secondaryCapture?.isCaptureSilenced()}")
                            } else consecutiveZeroSecondaryReads = 0L
                            if (secondaryBytesRead > 0) {
                                secondaryBuffer.limit(secondaryBytesRead)
                                secondaryBuffer.position(0)
                            }
                        }

                        // No free frame was available. The block read into the fallback buffers is dropped so capture never blocks.
                        if (audioFrame == null) {
                            droppedFrames++
                            if (droppedFrames % 10L == 0L) AppLogger.w("Encoder is lagging behind. Capture loop dropped $droppedFrames frames to prevent OS overflow.")
                            continue
                        }

                        // While paused, the device is still read but the frame goes straight back
                        // to the pool. emittedAudioFrames does not advance, so the output has no
                        // gap for the paused time.
                        if (recordingPaused.get()) {
                            pool.put(audioFrame)
                            continue
                        }

                        // Store the raw byte counts directly so we don't guess if audio had a null buffer later.
                        audioFrame.primaryRead = primaryBytesRead
                        audioFrame.secondaryRead = secondaryBytesRead

                        // Publish the PCM block to the encoder thread only after both meaningful audio source reads
                        // know their valid byte counts.
                        deviceReadyQueue.put(audioFrame)
                    }
                } catch (failure: Throwable) {
                    // Check if the capture loop is still running. If not, it means we stopped the session manually, no need to log or report.
                    if (!recordingActive.get()) return@thread
                    AppLogger.e("Audio capture loop failed.", failure)
                    reportFailure(readErrorType)
                    stop()
                    return@thread
                }
            }

            runCatching { Runtime.getRuntime().addShutdownHook(shutdownHookThread) }.onFailure {
                AppLogger.w("Failed to attach the recording shutdown hook. An unexpected process death may leave a corrupted file.", it)
            }
            AppLogger.i("Native audio capture started.")
        } catch (failure: Throwable) {
            AppLogger.e("Failed to start native recording session.", failure)
            reportFailure(RecordingFailure.CAPTURE_START_FAILED)
            stop()
        }
    }

    fun pause() = synchronized(this) {
        if (!recordingActive.get()) {
            AppLogger.w("pause() called without an active session.")
            return@synchronized
        }
        if (!recordingPaused.compareAndSet(false, true)) {
            AppLogger.d("pause() ignored because session is already paused.")
            return@synchronized
        }
        AppLogger.i("Native recording session paused.")
    }

    fun resume() = synchronized(this) {
        if (!recordingActive.get()) {
            AppLogger.w("resume() called without an active session.")
            return@synchronized
        }
        if (!recordingPaused.compareAndSet(true, false)) {
            AppLogger.d("resume() ignored because session is not paused.")
            return@synchronized
        }
        AppLogger.i("Native recording session resumed.")
    }

    /**
     * Stops capture, waits for the worker threads, finalizes the encoder and frees native resources.
     * */
    fun stop() = synchronized(this) {
        // stop() may be called many times. It also cleans up when the flag is already false but
        // resources remain, such as after a partly failed start.
        val wasActive = recordingActive.compareAndSet(true, false)
        val unfinishedNativeResources = primaryCapture != null || secondaryCapture != null || encoder != null || outputFile != null
        if (wasActive || unfinishedNativeResources) {
            if (!wasActive && unfinishedNativeResources) {
                AppLogger.w("stop() called without an active session, but resources are still allocated. Cleaning up resources.")
            }
            AppLogger.i("Stopping native recording session...")

            runCatching { primaryCapture?.stop() }.onFailure {
                AppLogger.w("Failed to stop primary audio capture.", it)
            }
            primaryCapture = null

            runCatching { secondaryCapture?.stop() }.onFailure {
                AppLogger.w("Failed to stop secondary audio capture.", it)
            }
            secondaryCapture = null

            captureThread?.let { thread ->
                if (thread !== Thread.currentThread()) {
                    runCatching { thread.join(2_000) }.onFailure {
                        AppLogger.w("Failed waiting for capture thread shutdown.", it)
                    }
                }
            }
            captureThread = null

            // The encoder thread is joined only after the capture thread, because its loop keeps
            // draining readyQueue after recordingActive goes false. Frames captured before stop
            // are still encoded before end of stream is queued.
            encoderThread?.let { thread ->
                if (thread !== Thread.currentThread()) {
                    runCatching { thread.join(4_000) }.onFailure {
                        AppLogger.w("Failed waiting for encoder thread shutdown.", it)
                    }
                }
            }
            encoderThread = null

            // Signal end of stream to the encoder and drain the remaining output.
            runCatching {
                // The guard makes sure end of stream is queued once, and only on a started,
                // unreleased codec.
                encoder?.let { audioEncoder ->
                    if (!audioEncoder.released && audioEncoder.codecStarted && !audioEncoder.inputEnded) {
                        var inputIndex = -1
                        while (!audioEncoder.released) {
                            val index = audioEncoder.mediaCodec.dequeueInputBuffer(1_000L)
                            if (index >= 0) {
                                inputIndex = index
                                break
                            }
                            // While no input buffer is free, pending output is drained so the
                            // codec can free one. The timeout is in microseconds, so each wait is
                            // 1 ms.
                            audioEncoder.drainOutput(false)
                        }
                        // An empty buffer carrying only the end-of-stream flag. The drain after it
                        // runs until the codec reports the end.
                        audioEncoder.mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        audioEncoder.inputEnded = true
                        audioEncoder.drainOutput(true)
                    }
                }
            }.onFailure {
                AppLogger.e("Failed to finalize audio encoder.", it)
            }
            runCatching {
                encoder?.release()
            }.onFailure {
                AppLogger.w("Failed to release audio encoder.", it)
            }
            encoder = null
            currentPlan = null

            // The descriptor is closed only after the encoder is finalized and released, so the
            // last output is written first.
            runCatching { outputFile?.close() }.onFailure {
                AppLogger.w("Failed to close recording output descriptor.", it)
            }
            outputFile = null
            recordingCallback = null
            recordingPaused.set(false)
            // Kept in runCatching because removing a hook throws once the VM is already shutting
            // down, for example when this runs from the hook itself.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHookThread) }
            AppLogger.i("Native recording session stopped.")

        } else AppLogger.d("stop() called without an active session and without resources.")
    }

    /**
     * Without a callback the failure is only logged. A failing callback is never rethrown, so the
     * caller can still go on to stop().
     */
    private fun reportFailure(error: RecordingFailure) {
        val failureCallback = recordingCallback ?: return
        runCatching {
            failureCallback.onRecordingFailure(error)
        }.onFailure {
            AppLogger.w("Failed to deliver recording failure callback.", it)
        }
    }
}
