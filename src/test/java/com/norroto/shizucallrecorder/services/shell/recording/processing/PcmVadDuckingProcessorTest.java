/*
 * Drives the ducking state machine one sample at a time and checks three things: its timing, how
 * speech on the other stream cuts it short, and the voice-activity threshold. Each
 * processDuckingState call advances one stream's state by one sample, given whether this stream
 * and the other one hold speech.
 */
package com.norroto.shizucallrecorder.services.shell.recording.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PcmVadDuckingProcessorTest {
    /**
     * Counts are samples, because the processor is called once per sample here.
     */
    private static void step(PcmVadDuckingProcessorStreamState state, boolean own, boolean remote, int samples) {
        for (int i = 0; i < samples; i++) {
            PcmVadDuckingProcessor.processDuckingState(state, own, remote);
        }
    }

    @Test
    public void ownSpeechDucksHoldsThenReleases() {
        PcmVadDuckingProcessorStreamState state = new PcmVadDuckingProcessorStreamState();
        // 320 samples of own speech bring the state into HOLD, with the duck at its full depth of
        // 0.45.
        step(state, true, false, 320);
        assertEquals(PcmVadDuckingProcessorDuckingState.HOLD, state.state);
        assertEquals(0.45f, state.currentDuckingMultiplier, 0f);

        step(state, false, false, 6399);
        assertEquals(PcmVadDuckingProcessorDuckingState.HOLD, state.state);
        // The hold ends on exactly the 6400th silent sample.
        step(state, false, false, 1);
        assertEquals(PcmVadDuckingProcessorDuckingState.RELEASE, state.state);

        // Within 3210 more silent samples the multiplier is back at 1.0 and the state at IDLE.
        step(state, false, false, 3210);
        assertEquals(PcmVadDuckingProcessorDuckingState.IDLE, state.state);
        assertEquals(1.0f, state.currentDuckingMultiplier, 0f);
    }

    @Test
    public void otherStreamSpeechTurnsAttackAndHoldIntoRelease() {
        PcmVadDuckingProcessorStreamState attacking = new PcmVadDuckingProcessorStreamState();
        // A single sample of remote speech is enough to cut short both an attack (10 samples in)
        // and a hold.
        step(attacking, true, false, 10);
        step(attacking, true, true, 1);
        assertEquals(PcmVadDuckingProcessorDuckingState.RELEASE, attacking.state);

        PcmVadDuckingProcessorStreamState holding = new PcmVadDuckingProcessorStreamState();
        step(holding, true, false, 320);
        step(holding, false, true, 1);
        assertEquals(PcmVadDuckingProcessorDuckingState.RELEASE, holding.state);
    }

    @Test
    public void vadFloorStaysAtLeast55AndSpeechNeedsOneAndAHalfTimesIt() {
        PcmVadDuckingProcessorStreamState state = new PcmVadDuckingProcessorStreamState();
        state.updateVad(0f);
        assertEquals(55f, state.backgroundNoiseRms, 0f);
        assertFalse(state.vadActive);
        // 82 stays below 1.5 × 55 = 82.5, so it is not speech; 90 is above that and is.
        state.updateVad(82f);
        assertFalse(state.vadActive);
        state.updateVad(90f);
        assertTrue(state.vadActive);
    }
}
