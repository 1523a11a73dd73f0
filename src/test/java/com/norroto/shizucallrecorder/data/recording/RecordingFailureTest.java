/*
 * Writes a RecordingFailure constant to a Parcel and reads it back through CREATOR. It checks that
 * the same constant comes back and that its descriptionResId names the expected English text.
 */
package com.norroto.shizucallrecorder.data.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingFailureTest {
    @Test
    public void failureSurvivesParcelAndResolvesItsString() {
        Parcel parcel = Parcel.obtain();
        RecordingFailure.CAPTURE_READ_FAILED.writeToParcel(parcel, 0);
        // Without rewinding to 0, the read would start at the end of what was written.
        parcel.setDataPosition(0);
        RecordingFailure back = RecordingFailure.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertSame(RecordingFailure.CAPTURE_READ_FAILED, back);
        assertEquals("Reading the call audio failed. Recording stopped.",
                RuntimeEnvironment.getApplication().getString(back.descriptionResId));
    }
}
