/*
 * EnrichedCallData carries one of these values, and the UI keys file-name formats by it.
 */
package com.norroto.shizucallrecorder.services.callDetection

/**
 * How a call came to be recorded: detected by the app, or started by the user.
 */
enum class CallDetectionMode {
    AUTOMATIC,
    MANUAL,
}
