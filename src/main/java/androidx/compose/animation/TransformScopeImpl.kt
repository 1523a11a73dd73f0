package androidx.compose.animation

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.RemoteException
import android.provider.DocumentsContract

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.documentfile.provider.DocumentFile

import com.norroto.shizucallrecorder.IShellService
import com.norroto.shizucallrecorder.R
import com.norroto.shizucallrecorder.data.call.EnrichedCallData
import com.norroto.shizucallrecorder.data.recording.RecordingPlan
import com.norroto.shizucallrecorder.services.recording.RecordingCallback
import com.norroto.shizucallrecorder.services.recording.RecordingForegroundService
import com.norroto.shizucallrecorder.services.recording.RecordingNotificationHelper
import com.norroto.shizucallrecorder.services.recording.RecordingSession
import com.norroto.shizucallrecorder.services.recording.RecordingSession.InitializationException
import com.norroto.shizucallrecorder.system.storage.SafHelper.SafResult
import com.norroto.shizucallrecorder.utils.AppLogger
import com.norroto.shizucallrecorder.utils.formatFileName

/**
 * Orchestrates the high-level lifecycle of a phone call recording session.
 *
 * This class acts as the primary interface between the application layer (Service/Notifier)
 * and the remote hidden-API layer running via AIDL in the Shizuku shell process.
 * It is responsible for:
 * - Translating the user's SAF output folder into a writable file descriptor.
 * - Passing the [com.norroto.shizucallrecorder.data.recording.RecordingPlan] and a local callback
 *   through the AIDL boundary to the remote process.
 * - Managing tear-down routines to prevent orphan files or leaked file descriptors.
 *
 *
 * ## Output Strategies (SAF/File Descriptors)
 *
 * The class bridges app-side storage models to the hidden API by resolving the
 * selected folder into a raw file descriptor that can be forwarded over
 * the Binder IPC layer.
 *
 * The no-argument constructor instead holds the animation transform state
 * (alpha, scale, transform origin and veil color).
 */
class TransformScopeImpl : RecordingSession {

    @JvmField
    val `isAlphaMutated$delegate`: Any

    @JvmField
    var _alpha: Any?

    @JvmField
    val `isScaleMutated$delegate`: Parcelable

    @JvmField
    val _scale: Any

    @JvmField
    val `isTransformOriginMutated$delegate`: Parcelable

    @JvmField
    val _transformOrigin: Any

    /**
     * Uri of the SAF audio file when used as a recording session (used for cleanup).
     */
    @JvmField
    val `isVeilMutated$delegate`: Parcelable?

    @JvmField
    var _veil: Parcelable?

    /**
     * Executes the full recording launch sequence over IPC.
     *
     * Reads the selected output folder, validates storage access, creates the target file
     * and passes its opened file descriptor to the Shizuku shell process via [IShellService.startRecording].
     *
     * The created file's [Uri] is stored to allow cleanup if initialization fails.
     */
    constructor(
        service: RecordingForegroundService,
        shellService: IShellService,
        callData: EnrichedCallData,
        recordingPlan: RecordingPlan,
        helper: RecordingNotificationHelper
    ) {
        val codec = recordingPlan.codec
        `isAlphaMutated$delegate` = service
        `isScaleMutated$delegate` = callData
        `isTransformOriginMutated$delegate` = recordingPlan
        _transformOrigin = helper
        _alpha = shellService
        val callback = RecordingCallback(this)
        _scale = callback

        val sharedPreferences = service.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE)
        val folderUri = sharedPreferences.getString("recording_folder_uri", null)?.let { Uri.parse(it) }
        val folder = folderUri?.let { DocumentFile.fromTreeUri(service, it) }
        // Fails before any file is created if no folder was saved, the tree cannot be resolved, or
        // it is gone or no longer writable.
        if (folderUri == null || folder == null || !folder.exists() || !folder.canWrite()) {
            val errorMessage = service.getString(R.string.recording_error_folder_missing)
            throw InitializationException(
                errorMessage,
                "Cannot start recording: selected output folder is missing, invalid, or inaccessible."
            )
        }

        val fileName = formatFileName(service, callData, codec, null)
        val mimeType = codec.mimeType

        // Creates the file inside the tree, creating any sub-folders named in the file name.
        val result: SafResult? = run createFile@{
            val root = DocumentFile.fromTreeUri(service, folderUri) ?: return@createFile null
            if (!root.canWrite()) {
                return@createFile null
            }
            // Example: "Calls/Work/rec.m4a" gives the folders "Calls" and then "Work", and the
            // display name "rec.m4a". Blank segments from a leading or doubled slash are skipped.
            val segments = fileName.split('/')
            val displayName = segments.last()
            var directory: DocumentFile = root
            for (segment in segments.dropLast(1)) {
                if (segment.isBlank()) {
                    continue
                }
                val existing = directory.findFile(segment)
                // An existing entry is reused only if it is a directory; otherwise a new directory
                // is requested.
                directory = if (existing != null && existing.isDirectory) {
                    existing
                } else {
                    directory.createDirectory(segment) ?: return@createFile null
                }
            }
            val file = directory.createFile(mimeType, displayName) ?: return@createFile null
            val descriptor = service.contentResolver.openFileDescriptor(file.uri, "rw")
                ?: return@createFile null
            // The readable path joins the tree name with the file name, minus any leading slashes,
            // e.g. "Recordings/Calls/Work/rec.m4a".
            SafResult(file.uri, descriptor, root.name + "/" + fileName.trimStart('/'))
        }

        // A null result here covers any failed step: no tree, no write access, a folder or file
        // that could not be created, or a descriptor that could not be opened.
        if (result == null) {
            val errorMessage = service.getString(R.string.recording_error_file_creation)
            throw InitializationException(errorMessage, "Failed to create audio file in SAF storage.")
        }
        // The Uri is stored before the remote call so the failure path can find and delete the
        // file it created.
        `isVeilMutated$delegate` = result.uri
        val descriptor = result.descriptor
        _veil = descriptor
        try {
            // The descriptor goes to the shell process over Binder; the local copy stays in _veil
            // so release can close it.
            shellService.startRecording(descriptor, recordingPlan, callback)
            AppLogger.i("Recording session initialized the remote recording engine successfully.")
        } catch (exception: RemoteException) {
            // Stop the remote recording and close the local descriptor before deleting, so the
            // file is no longer open for writing when it is removed.
            release()
            val outputUri = `isVeilMutated$delegate` as Uri?
            if (outputUri != null) {
                try {
                    // A failed delete is ignored so that the Binder failure below is the error
                    // reported to the caller.
                    DocumentsContract.deleteDocument(service.contentResolver, outputUri)
                } catch (ignored: Exception) {
                }
            }
            // Falls back to a generic message when the exception has none.
            val userFriendlyMessage =
                exception.localizedMessage ?: service.getString(R.string.recording_error_cannot_reach_binder)
            throw InitializationException(
                userFriendlyMessage,
                "Failed to communicate with remote recording engine via Binder.", exception
            )
        }
    }

    /**
     * Default animation transform state: not mutated, full alpha and scale,
     * centered transform origin and a transparent veil.
     */
    constructor() {
        `isAlphaMutated$delegate` = mutableStateOf(false)
        _alpha = mutableFloatStateOf(1.0f)
        `isScaleMutated$delegate` = mutableStateOf(false) as Parcelable
        _scale = mutableFloatStateOf(1.0f)
        `isTransformOriginMutated$delegate` = mutableStateOf(false) as Parcelable
        _transformOrigin = mutableStateOf(TransformOrigin.Center)
        `isVeilMutated$delegate` = mutableStateOf(false) as Parcelable
        _veil = mutableStateOf(Color.Transparent) as Parcelable
    }

    override val notificationHelper: RecordingNotificationHelper
        get() = _transformOrigin as RecordingNotificationHelper

    /**
     * Safely terminates the active recording and closes underlying I/O resources.
     *
     * Performs the following steps sequentially:
     * 1. Commands the shell process to stop recording via AIDL.
     * 2. Closes the local [ParcelFileDescriptor].
     * 3. Clears the internal references.
     */
    override fun release() {
        // Each step has its own try, so a failed stop never prevents closing the descriptor.
        try {
            (_alpha as IShellService?)?.stopRecording()
        } catch (ignored: Throwable) {
        }
        try {
            (_veil as ParcelFileDescriptor?)?.close()
        } catch (ignored: Throwable) {
        }
        // Cleared references make any later call to release do nothing, so it can safely run more
        // than once.
        _alpha = null
        _veil = null
    }
}
