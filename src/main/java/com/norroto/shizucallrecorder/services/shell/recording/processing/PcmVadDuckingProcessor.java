package com.norroto.shizucallrecorder.services.shell.recording.processing;

/**
 * Applies VAD-driven auto-ducking to two audio streams, each tracked by its own state.
 */
public final class PcmVadDuckingProcessor {
    /**
     * The two streams never share state. Callers pass one state as ownState and the other stream's
     * VAD result as remote.
     */
    public final PcmVadDuckingProcessorStreamState primaryState = new PcmVadDuckingProcessorStreamState();
    public final PcmVadDuckingProcessorStreamState secondaryState = new PcmVadDuckingProcessorStreamState();

    /**
     * Advances the ducking state machine of one stream by a single sample and updates
     * its ducking multiplier.
     *
     * @param ownState          State of the stream being processed
     * @param ownVadDetected    VAD result for this stream
     * @param remoteVadDetected VAD result for the other stream
     */
    public static void processDuckingState(PcmVadDuckingProcessorStreamState ownState,
                                           boolean ownVadDetected,
                                           boolean remoteVadDetected) {
        // Voice activity on the other stream releases any active ducking
        if (remoteVadDetected) {
            // Remote speech is checked before own speech. When both streams speak at once, this
            // stream is released rather than ducked further.
            var currentduckingState = ownState.state;
            if (currentduckingState == PcmVadDuckingProcessorDuckingState.ATTACK ||
                    currentduckingState == PcmVadDuckingProcessorDuckingState.HOLD) {
                ownState.state = PcmVadDuckingProcessorDuckingState.RELEASE;
            }
        } 
        // Own voice activity starts ducking, or refreshes the hold while already holding
        else if (ownVadDetected) {
            var currentduckingState = ownState.state;
            if (currentduckingState == PcmVadDuckingProcessorDuckingState.IDLE ||
                    currentduckingState == PcmVadDuckingProcessorDuckingState.RELEASE) {
                ownState.state = PcmVadDuckingProcessorDuckingState.ATTACK;
            } else if (currentduckingState == PcmVadDuckingProcessorDuckingState.HOLD) {
                // Resets the hold to a full 6400 samples.
                ownState.holdCounter = 6400;
            }
        }

        // Advance the ducking multiplier according to the current state
        switch (ownState.state) {
            // IDLE pins the multiplier at exactly 1.0, which discards any float drift from
            // RELEASE.
            case IDLE -> {
                ownState.currentDuckingMultiplier = 1.0f;
            }
            case ATTACK -> {
                // The step is applied per sample. Going from 1.0 to 0.45 takes 0.55 / 0.00171875 =
                // 320 samples.
                ownState.currentDuckingMultiplier -= 0.00171875f;
                if (ownState.currentDuckingMultiplier <= 0.45f) {
                    ownState.currentDuckingMultiplier = 0.45f;
                    ownState.state = PcmVadDuckingProcessorDuckingState.HOLD;
                    ownState.holdCounter = 6400;
                }
            }
            case HOLD -> {
                ownState.currentDuckingMultiplier = 0.45f;
                // Own speech keeps the counter full, so HOLD ends only after 6400 samples in a row
                // without it, unless remote speech ends it first.
                if (ownVadDetected) {
                    ownState.holdCounter = 6400;
                } else {
                    ownState.holdCounter--;
                    if (ownState.holdCounter <= 0) {
                        ownState.state = PcmVadDuckingProcessorDuckingState.RELEASE;
                    }
                }
            }
            case RELEASE -> {
                // Release is ten times slower than attack. Returning to 1.0 takes 0.55 /
                // 0.000171875 = 3200 samples.
                ownState.currentDuckingMultiplier += 0.000171875f;
                if (ownState.currentDuckingMultiplier >= 1.0f) {
                    ownState.currentDuckingMultiplier = 1.0f;
                    ownState.state = PcmVadDuckingProcessorDuckingState.IDLE;
                }
            }
        }
    }
}
