/*
 * Phases of one stream's ducking multiplier, advanced once per sample.
 */
package com.norroto.shizucallrecorder.services.shell.recording.processing;

public enum PcmVadDuckingProcessorDuckingState {
    IDLE,
    ATTACK,
    HOLD,
    RELEASE
}
