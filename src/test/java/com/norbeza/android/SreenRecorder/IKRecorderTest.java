/*
 * Checks the screen recorder against Robolectric's record of started and stopped services. The
 * recorder's settings are expected to travel as extras on the intent that starts
 * IKScreenRecordService. Every outcome reaches the listener, error codes through the error
 * callback and completion as a marker string, and all of them land in one list so their order can
 * be checked.
 */
package com.norbeza.android.SreenRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import com.norbeza.android.VCS_EVENT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import com.taldatec.doctor.app.TestHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class IKRecorderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds both the codes and the "complete" marker in call order, so a test can assert the exact
     * sequence.
     */
    private final List<Object> codes = new ArrayList<>();
    private final IKRecorder recorder = new IKRecorder(activity, new IKRecorderListener() {
        @Override
        public void IKRecorderOnComplete() {
            codes.add("complete");
        }

        @Override
        public void IKRecorderOnError(int error, String reason) {
            codes.add(error);
        }
    });

    @Test
    public void startHandsTheSettingsToTheService() {
        recorder.setalterable(true);
        // The extras expected below are width 1280 and height 720, so the two numbers passed here
        // come out swapped on the intent.
        recorder.setScreenDimensions(720, 1280, activity);
        recorder.setVideoBitrate(2097152);
        recorder.setScreenRecoderMode(VCS_EVENT_TYPE.NoEncoderMode);
        recorder.startScreenRecording(new Intent(), Activity.RESULT_OK, activity);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(IKScreenRecordService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("alterable", false));
        assertEquals(1280, started.getIntExtra("width", 0));
        assertEquals(720, started.getIntExtra("height", 0));
        assertEquals(2097152, started.getIntExtra("videoBitrate", 0));
        assertEquals(VCS_EVENT_TYPE.NoEncoderMode, started.getIntExtra("Mode", 0));
        // Starting is itself reported through the error callback, using the start code.
        assertEquals(List.of(VCS_EVENT_TYPE.ScreenRecordStart), codes);
    }

    @Test
    public void aMissingProjectionIsReportedAs146() {
        recorder.shouldShowNotification(true);
        recorder.setNotificationTitle("Sharing");
        // A null data intent leaves the service without a projection; the test expects the start
        // report followed by an error report once the service runs.
        recorder.startScreenRecording(null, Activity.RESULT_OK, activity);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, so onStartCommand runs with the
        // intent the recorder sent.
        IKScreenRecordService service = Robolectric.buildService(IKScreenRecordService.class, started).create().startCommand(0, 1).get();
        // Idling the main looper delivers the reports the service posted.
        shadowOf(Looper.getMainLooper()).idle();
        // With shouldShowNotification set, the service must have gone to the foreground with a
        // notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(List.of(VCS_EVENT_TYPE.ScreenRecordStart, VCS_EVENT_TYPE.ScreenRecordError), codes);
    }

    /** A recording on the projection that the system's consent screen hands back. */
    private ServiceController<IKScreenRecordService> record() {
        Binder granted = new Binder();
        // attachInterface makes the Binder return a dynamic proxy for the projection descriptor;
        // the proxy answers 0 for int calls, true for boolean calls and null for the rest, so a
        // recording can start without the system's consent screen.
        granted.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null), IMediaProjection.Stub.DESCRIPTOR);
        recorder.setScreenRecoderMode(VCS_EVENT_TYPE.NoEncoderMode);
        recorder.startScreenRecording(new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, granted),
                Activity.RESULT_OK, activity);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(IKScreenRecordService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void aStopFromTheNotificationOrTheCallerIsReportedOnce() {
        ServiceController<IKScreenRecordService> service = record();
        // An empty intent is enough for the notification's receiver, which is expected to stop the
        // service.
        new IKNotificationReceiver().onReceive(activity, new Intent());
        assertEquals(IKScreenRecordService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // A stop from the notification adds "complete" before the stop code, and a stop from the
        // caller below reports only the stop code; neither run reports anything twice.
        assertEquals(List.of(VCS_EVENT_TYPE.ScreenRecordStart, "complete", VCS_EVENT_TYPE.ScreenRecordStop), codes);

        // Clearing the list lets the second run be checked on its own; getNextStartedService has
        // already consumed the first intent.
        codes.clear();
        service = record();
        recorder.stopScreenRecording();
        service.destroy();
        assertEquals(List.of(VCS_EVENT_TYPE.ScreenRecordStart, VCS_EVENT_TYPE.ScreenRecordStop), codes);
    }
}
