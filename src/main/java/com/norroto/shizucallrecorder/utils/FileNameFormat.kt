/*
 * Turns a call's data into a relative recording file name built from a user-set format, and names
 * the preference key under which each detection mode keeps that format. formatFileName takes the
 * format from its argument first, then the saved preference, then the default. It fills the
 * placeholders from the call and replaces characters that a file name can't hold.
 */
package com.norroto.shizucallrecorder.utils

import android.content.Context
import com.norroto.shizucallrecorder.data.call.EnrichedCallData
import com.norroto.shizucallrecorder.data.recording.RecordingCodec
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The placeholders a file-name format may hold. */
val FILE_NAME_PLACEHOLDERS = listOf("{date}", "{time}", "{number}", "{contact}", "{direction}")

const val DEFAULT_FILE_NAME_FORMAT = "{date}_{time}_{direction}_{number}"

/** The key in shizucallrecorder_prefs under which the format of [mode] is saved. */
fun fileNameFormatKey(mode: CallDetectionMode) = "file_name_format_" + mode.name.lowercase(Locale.ROOT)

/**
 * '/' is not in the class, so folder separators from the format survive; backslash, colon, * ? " <
 * > | and control characters do not.
 */
private val FORBIDDEN_CHARACTERS = Regex("[\\\\:*?\"<>|\\p{Cntrl}]")

/**
 * Builds the name of a recording's file from [format], or, when it is null, from the format saved
 * for the call's detection mode (else [DEFAULT_FILE_NAME_FORMAT]). A '/' in the format separates
 * sub-folders; characters a file name can't hold become '_'; the codec's extension ends the name.
 */
fun formatFileName(context: Context, callData: EnrichedCallData, codec: RecordingCodec, format: String?): String {
    // A non-null format wins even when it is empty; the preference is read only when format is
    // null.
    val pattern = format
        ?: context.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE)
            .getString(fileNameFormatKey(callData.detectionMode), null)
        ?: DEFAULT_FILE_NAME_FORMAT
    val start = Date(callData.startTimeMillis)
    val values = mapOf(
        "{date}" to SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(start),
        "{time}" to SimpleDateFormat("HH-mm-ss", Locale.ROOT).format(start),
        "{number}" to (callData.number ?: "unknown"),
        "{contact}" to (callData.contactName ?: callData.number ?: "unknown"),
        "{direction}" to if (callData.isIncoming) "incoming" else "outgoing",
    )
    var name = pattern
    for ((placeholder, value) in values) {
        // A '/' in a value is no folder separator; the rest is cleaned with the whole name below.
        name = name.replace(placeholder, value.replace('/', '_'))
    }
    // Example: format {direction}/{number} with an incoming call and number 12/34 gives
    // incoming/12_34, then '.' and the codec's extension.
    return name.replace(FORBIDDEN_CHARACTERS, "_") + "." + codec.extension
}
