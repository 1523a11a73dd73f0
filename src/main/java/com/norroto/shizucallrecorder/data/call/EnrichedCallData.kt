package com.norroto.shizucallrecorder.data.call

import android.os.Parcelable
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode
import kotlinx.parcelize.Parcelize

/**
 * The call a recording belongs to.
 *
 * @param startTimeMillis when the call started, in milliseconds since the epoch
 * @param detectionMode how the call was detected, which picks the file-name format
 */
@Parcelize
data class EnrichedCallData(
    val number: String?,
    val contactName: String?,
    val isIncoming: Boolean,
    val startTimeMillis: Long,
    val detectionMode: CallDetectionMode,
) : Parcelable
