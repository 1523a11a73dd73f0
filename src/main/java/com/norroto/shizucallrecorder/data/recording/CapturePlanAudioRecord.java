/*
 * Describes a capture through AudioRecordCapture with a chosen audio source, and carries that
 * single int across a Parcel. Two plans are equal when their audio sources match, and hashCode
 * follows the same int, so equal plans behave alike as set or map keys.
 */
package com.norroto.shizucallrecorder.data.recording;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norroto.shizucallrecorder.services.shell.recording.AudioCapture;
import com.norroto.shizucallrecorder.services.shell.recording.AudioRecordCapture;

public final class CapturePlanAudioRecord extends CapturePlan {
    public final int audioSource;

    public static final Parcelable.Creator<CapturePlanAudioRecord> CREATOR = new Parcelable.Creator<>() {
        @Override
        public CapturePlanAudioRecord createFromParcel(Parcel source) {
            // Reads the one int that writeToParcel wrote, so the whole layout is the audio source;
            // a plan with source 1 comes back as an equal plan.
            return new CapturePlanAudioRecord(source.readInt());
        }

        @Override
        public CapturePlanAudioRecord[] newArray(int size) {
            return new CapturePlanAudioRecord[size];
        }
    };
    
    public CapturePlanAudioRecord(int audioSource) {
        this.audioSource = audioSource;
    }

    /**
     * Creates the Android audio capture source described by this plan.
     */
    @Override
    @NonNull
    public AudioCapture createCapture() {
        return new AudioRecordCapture(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof check also rejects null, so equals(null) returns false.
        if (!(other instanceof CapturePlanAudioRecord)) {
            return false;
        }
        CapturePlanAudioRecord otherRecord = (CapturePlanAudioRecord) other;
        return audioSource == otherRecord.audioSource;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(audioSource);
    }

    @Override
    @NonNull
    public String toString() {
        // For example, a plan with audioSource 1 prints as AudioRecord(audioSource=1).
        return "AudioRecord(audioSource=" + audioSource + ")";
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(audioSource);
    }
}
