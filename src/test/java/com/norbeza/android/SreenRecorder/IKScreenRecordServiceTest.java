package com.norbeza.android.SreenRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norbeza.android.VCS_EVENT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.taldatec.doctor.app.TestHost;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class IKScreenRecordServiceTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> codes = new ArrayList<>();
    private final IKRecorder recorder = new IKRecorder(activity, new IKRecorderListener() {
        @Override
        public void IKRecorderOnComplete() {
        }

        @Override
        public void IKRecorderOnError(int error, String reason) {
            codes.add(error);
        }
    });

    private IKScreenRecordService start(Intent projectionData) {
        recorder.shouldShowNotification(true);
        recorder.setNotificationTitle("Sharing");
        recorder.startScreenRecording(projectionData, Activity.RESULT_OK, activity);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        IKScreenRecordService service = Robolectric.buildService(IKScreenRecordService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void aMissingProjectionIsReportedAs146() {
        IKScreenRecordService service = start(null);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(List.of(VCS_EVENT_TYPE.ScreenRecordStart, VCS_EVENT_TYPE.ScreenRecordError), codes);
    }
}
