/*
 * Round-trips through a Parcel a RecordingPlan that holds both an AudioRecord capture and the
 * playback capture, the flag set to true, HE_AAC and 48000, and expects an equal plan back.
 */
package com.norroto.shizucallrecorder.data.recording;

import static org.junit.Assert.assertEquals;

import android.media.MediaRecorder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingPlanTest {
    @Test
    public void planWithBothCaptureKindsAndACodecSurvivesAParcel() {
        RecordingPlan plan = new RecordingPlan(new CapturePlanAudioRecord(MediaRecorder.AudioSource.VOICE_CALL),
                CapturePlanAudioPlayback.INSTANCE, true, RecordingCodec.HE_AAC, 48_000);
        Parcel parcel = Parcel.obtain();
        plan.writeToParcel(parcel, 0);
        // The read starts again from offset 0, where the write began.
        parcel.setDataPosition(0);
        assertEquals(plan, RecordingPlan.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
