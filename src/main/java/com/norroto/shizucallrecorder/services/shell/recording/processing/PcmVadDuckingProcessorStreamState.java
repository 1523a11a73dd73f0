package com.norroto.shizucallrecorder.services.shell.recording.processing;

/**
 * Per-stream VAD state container. Separate state is kept
 * for each stream independently.
 */
public final class PcmVadDuckingProcessorStreamState {
    // VAD State
    public float backgroundNoiseRms = 55.0f;
    public boolean vadActive;
    // AGC gain state
    public float targetAgcGain = 1.0f;
    public float currentAgcGain = 1.0f;
    // VAD auto-ducking state
    public PcmVadDuckingProcessorDuckingState state = PcmVadDuckingProcessorDuckingState.IDLE;
    public float currentDuckingMultiplier = 1.0f;
    public int holdCounter;

    /**
     * Updates the RMS-based VAD algorithm with a new sample energy value,
     * and sets vadActive if the signal exceeds the adaptive noise floor by the configured ratio.
     *
     * @param currentRms Current amplitude of the current sample.
     */
    public void updateVad(float currentRms) {
        // The noise floor rises slowly and falls quickly
        float adaptRate = currentRms > backgroundNoiseRms ? 0.005f : 0.1f;
        // This is an exponential moving average. For example, a floor of 55 and an rms of 255 at
        // rate 0.005 gives a new floor of 56.
        backgroundNoiseRms = (currentRms - backgroundNoiseRms) * adaptRate + backgroundNoiseRms;

        // The floor never drops below 55, so quiet noise during silence is not taken for speech.
        backgroundNoiseRms = Math.max(backgroundNoiseRms, 55.0f);
        // Speech needs rms above 1.5 times the floor and also above 55. At the minimum floor that
        // means rms must exceed 82.5.
        vadActive = currentRms / backgroundNoiseRms > 1.5f
                && currentRms > 55.0f;
    }
}
