package com.norroto.shizucallrecorder.data.recording;

import android.os.Parcelable;

import com.norroto.shizucallrecorder.services.shell.recording.AudioCapture;
import com.norroto.shizucallrecorder.services.shell.recording.AudioPlaybackCapture;

/**
 * Describes which audio source should be used to capture a recording session.
 *
 * Implementations of this class are immutable configuration objects, not
 * active audio capture sessions.
 */
public abstract class CapturePlan implements Parcelable {
    /**
     * Creates the audio capture described by this plan.
     *
     * @return The capture object for this plan.
     */
    public AudioCapture createCapture() {
        // This is the default when a subclass does not override it. Unlike the AudioRecord plan,
        // it passes no plan to the capture.
        return new AudioPlaybackCapture();
    }
}
