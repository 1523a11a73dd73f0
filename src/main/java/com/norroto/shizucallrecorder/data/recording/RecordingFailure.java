package com.norroto.shizucallrecorder.data.recording;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.norroto.shizucallrecorder.R;

/**
 * Represents a recording failure.
 *
 * Variants describe user-visible recording-related failures and contain a string resource
 * identifier that can be resolved by the UI. The enum is Parcelable so it can be
 * transmitted through {@link com.norroto.shizucallrecorder.IRecordingCallback}.
 */
public enum RecordingFailure implements Parcelable {
    /**
     * Constants are sent by name. Renaming one breaks reading it on the other side of the binder.
     */
    CAPTURE_START_FAILED(R.string.recording_failure_capture_start_failed),
    CAPTURE_READ_FAILED(R.string.recording_failure_capture_read_failed);

    public static final Creator<RecordingFailure> CREATOR = new Creator<>() {
        @Override
        public RecordingFailure createFromParcel(Parcel source) {
            // Reads the name written by writeToParcel.
            var stringName = source.readString();
            if (stringName == null) {
                throw new IllegalArgumentException("stringName cannot be null when reading RecordingFailure.");
            }
            // valueOf throws IllegalArgumentException when no constant matches the name.
            return RecordingFailure.valueOf(stringName);
        }

        @Override
        public RecordingFailure[] newArray(int size) {
            return new RecordingFailure[size];
        }
    };

    /**
     * The resource id is not parceled. It comes back from the constant that is resolved by name on
     * arrival.
     */
    public final int descriptionResId;

    RecordingFailure(@StringRes int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The name is sent instead of the ordinal, so reordering the constants stays compatible.
        dest.writeString(name());
    }
}
