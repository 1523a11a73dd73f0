package com.norroto.shizucallrecorder.data.recording;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A stateless plan. Every instance is meant to be the shared INSTANCE.
 */
public final class CapturePlanAudioPlayback extends CapturePlan {
    public static final CapturePlanAudioPlayback INSTANCE = new CapturePlanAudioPlayback();

    public static final Parcelable.Creator<CapturePlanAudioPlayback> CREATOR = new Parcelable.Creator<>() {
        @Override
        public CapturePlanAudioPlayback createFromParcel(Parcel source) {
            // Reads past the constant written by writeToParcel. Every unparcel returns the shared
            // INSTANCE, so no per-object state can be transmitted.
            source.readInt();
            return CapturePlanAudioPlayback.INSTANCE;
        }

        @Override
        public CapturePlanAudioPlayback[] newArray(int size) {
            return new CapturePlanAudioPlayback[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes a constant 1, which createFromParcel reads back and ignores.
        dest.writeInt(1);
    }
}
