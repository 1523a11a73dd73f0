/*
 * Checks the IRecordingCallback and IShellService binder classes without a second process. Each
 * proxy's mRemote points at a local Stub, so a proxy call is written to a Parcel, sent through
 * transact and read back by the Stub in the same process. The tests record what the Stubs receive
 * and compare it with what was sent.
 */
package com.norroto.shizucallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.norroto.shizucallrecorder.data.recording.CapturePlanAudioRecord;
import com.norroto.shizucallrecorder.data.recording.RecordingCodec;
import com.norroto.shizucallrecorder.data.recording.RecordingFailure;
import com.norroto.shizucallrecorder.data.recording.RecordingPlan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Filled by callback in the order in which the Stub receives failures.
     */
    private final List<RecordingFailure> received = new ArrayList<>();
    private final IRecordingCallback.Stub callback = new IRecordingCallback.Stub() {
        @Override
        public void onRecordingFailure(RecordingFailure failure) {
            received.add(failure);
        }
    };

    @Test
    public void failureCrossesFromProxyToStubAndUnknownNamesComeBackAsExceptions() throws Exception {
        IRecordingCallbackProxy proxy = new IRecordingCallbackProxy();
        // mRemote is set directly, so the call reaches callback without any service connection.
        proxy.mRemote = callback;
        proxy.onRecordingFailure(RecordingFailure.CAPTURE_START_FAILED);
        assertEquals(List.of(RecordingFailure.CAPTURE_START_FAILED), received);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The parcel is built by hand to carry a failure name that RecordingFailure does not
        // define. The Stub reports the resulting IllegalArgumentException through reply, and
        // readException throws it again on this side.
        data.writeInterfaceToken("com.norroto.shizucallrecorder.IRecordingCallback");
        data.writeInt(1);
        data.writeString("NO_SUCH_FAILURE");
        callback.transact(1, data, reply, 0);
        assertThrows(IllegalArgumentException.class, reply::readException);
    }

    @Test
    public void shellCallsCrossFromProxyToStub() throws Exception {
        List<Object> calls = new ArrayList<>();
        // Records each argument in call order, with the callback reduced to its binder, so the
        // assertions can check what crossed.
        IShellService.Stub shell = new IShellService.Stub() {
            @Override
            public void startRecording(ParcelFileDescriptor descriptor, RecordingPlan plan, IRecordingCallback recordingCallback) {
                calls.add(descriptor);
                calls.add(plan);
                calls.add(recordingCallback.asBinder());
            }

            @Override
            public void stopRecording() {
                calls.add("stop");
            }
        };
        IShellServiceProxy proxy = new IShellServiceProxy();
        proxy.mRemote = shell;
        RecordingPlan plan = new RecordingPlan(new CapturePlanAudioRecord(MediaRecorder.AudioSource.MIC), null, false, RecordingCodec.FLAC, 0);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temporaryFolder.newFile(), ParcelFileDescriptor.MODE_READ_WRITE);

        proxy.startRecording(descriptor, plan, callback);
        proxy.stopRecording();

        assertEquals(4, calls.size());
        // The descriptor is only checked to be non-null, while the plan must be equal and the
        // callback must be the very same object.
        assertNotNull(calls.get(0));
        assertEquals(plan, calls.get(1));
        assertSame(callback, calls.get(2));
        assertEquals("stop", calls.get(3));
        // asInterface on a local Stub returns that Stub itself.
        assertTrue(IShellService.Stub.asInterface(shell) == shell);
    }
}
