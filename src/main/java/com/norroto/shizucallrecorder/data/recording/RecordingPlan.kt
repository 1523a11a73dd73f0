/*
 * Data passed between components as a Parcelable, describing the primary and optional secondary
 * capture plans, channel splitting, codec and bitrate.
 */
package com.norroto.shizucallrecorder.data.recording

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RecordingPlan(
    val primary: CapturePlan,
    val secondary: CapturePlan?,
    val isAudioChannelSplitEnabled: Boolean,
    val codec: RecordingCodec,
    val bitrate: Int,
) : Parcelable
