/*
 * Checks formatFileName: how placeholders are filled and forbidden characters replaced, and which
 * format applies when none is passed (the one saved for the call's detection mode, else the
 * default).
 */
package com.norroto.shizucallrecorder.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norroto.shizucallrecorder.data.call.EnrichedCallData;
import com.norroto.shizucallrecorder.data.recording.RecordingCodec;
import com.norroto.shizucallrecorder.services.callDetection.CallDetectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FileNameFormatTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static long startOfCall() {
        Calendar calendar = Calendar.getInstance();
        // set leaves the current milliseconds in place; the names built here go down to seconds
        // only.
        calendar.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        return calendar.getTimeInMillis();
    }

    @Test
    public void placeholdersForbiddenCharactersAndExtension() {
        EnrichedCallData call = new EnrichedCallData("+1 555/0100", "Ann: \"A\"", false, startOfCall(), CallDetectionMode.MANUAL);
        // The format's own slashes make folders. The "/" in the number, the ":" and quotes in the
        // contact and the literal "?" all become "_", false gives outgoing, and AAC_LC gives .m4a.
        assertEquals("Calls/2026-03-04/05-06-07 outgoing +1 555_0100 Ann_ _A_ _.m4a",
                FileNameFormatKt.formatFileName(context, call, RecordingCodec.AAC_LC, "Calls/{date}/{time} {direction} {number} {contact} ?"));
    }

    @Test
    public void savedFormatOfTheCallsModeElseTheDefault() {
        EnrichedCallData automatic = new EnrichedCallData(null, null, true, startOfCall(), CallDetectionMode.AUTOMATIC);
        EnrichedCallData manual = new EnrichedCallData("5550100", null, true, startOfCall(), CallDetectionMode.MANUAL);
        // Only the manual mode has a saved format; commit writes it before the calls below.
        context.getSharedPreferences("shizucallrecorder_prefs", Context.MODE_PRIVATE).edit()
                .putString("file_name_format_manual", "manual/{contact}").commit();

        assertEquals("manual/5550100.m4a", FileNameFormatKt.formatFileName(context, manual, RecordingCodec.FLAC, null));
        // The automatic call has no saved format and so gets the default, with unknown where there
        // is no contact. The manual call has no name, so its number fills {contact}.
        assertEquals("2026-03-04_05-06-07_incoming_unknown.m4a",
                FileNameFormatKt.formatFileName(context, automatic, RecordingCodec.HE_AAC, null));
    }
}
