/*
 * Lists the four encodings with what an encoder and muxer need for each: MIME type, container and
 * extension, plus the profile and channel limits for AAC. All four write an MPEG-4 container with
 * the m4a extension.
 */
package com.norroto.shizucallrecorder.data.recording

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaMuxer

/**
 * The codecs a recording can be encoded with. An enum travels through a Parcel by name, so
 * RecordingPlan's @Parcelize can carry it.
 *
 * @param key stable identifier, for logs and settings
 * @param outputFormat the MediaMuxer container the encoded audio goes into
 * @param extension file extension of that container, without the dot
 * @param profile the AAC profile, or null for codecs that have none
 * @param minStereoBitRate the lowest bitrate (bits per second) the codec takes for two channels
 * @param isStereoOnly the codec can't encode one channel
 */
enum class RecordingCodec(
    val key: String,
    val mimeType: String,
    val outputFormat: Int,
    val extension: String,
    val profile: Int? = null,
    val minStereoBitRate: Int? = null,
    val isStereoOnly: Boolean = false,
) {
    AAC_LC("aac_lc", MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, "m4a", CodecProfileLevel.AACObjectLC),
    /**
     * HE-AAC sets a floor of 24,000 bits per second for two channels, while AAC-LC sets none.
     */
    HE_AAC("he_aac", MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, "m4a", CodecProfileLevel.AACObjectHE, minStereoBitRate = 24_000),
    /**
     * The one codec marked stereo-only, with the parametric-stereo AAC profile.
     */
    HE_AAC_V2("he_aac_v2", MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, "m4a", CodecProfileLevel.AACObjectHE_PS, isStereoOnly = true),
    /**
     * FLAC has no AAC profile, so profile stays null.
     */
    FLAC("flac", MediaFormat.MIMETYPE_AUDIO_FLAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, "m4a"),
}
