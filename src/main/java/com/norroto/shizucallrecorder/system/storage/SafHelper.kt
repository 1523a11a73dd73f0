/*
 * Holds SafHelper.SafResult, which bundles a Storage Access Framework document's URI, its open
 * descriptor and a path the user can read.
 */
package com.norroto.shizucallrecorder.system.storage

import android.net.Uri
import android.os.ParcelFileDescriptor

object SafHelper {
    /**
     * A file created through the Storage Access Framework: its document [uri], the [descriptor]
     * opened on it and a [readablePath] for the user, such as "Recordings/Calls/rec.m4a".
     */
    data class SafResult(
        val uri: Uri,
        val descriptor: ParcelFileDescriptor,
        val readablePath: String,
    )
}
