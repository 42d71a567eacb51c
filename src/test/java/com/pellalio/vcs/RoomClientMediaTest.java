/*
 * Drives a RoomClient against the anylive layer under Robolectric, with dynamic proxies standing
 * in for RoomEvent and DownstreamLevelImpl. Each proxy appends every call to the shared calls
 * list, and await polls that list while idling the main looper, so callbacks posted to the main
 * thread are delivered during the wait. The tests open a room and follow it through the picker, a
 * camera preview frame and the statistics callbacks, make media-room creation fail by taking every
 * room first, and call enableRecv and the event callback directly.
 */
package com.pellalio.vcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.norbeza.android.VCS_EVENT_TYPE;
import com.norbeza.android.VcsApi;
import com.norbeza.android.anylive;
import com.pellalio.vcs.impl.DownstreamLevelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.taldatec.doctor.app.TestHost;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

@RunWith(TestHost.Runner.class)
public class RoomClientMediaTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Every RoomEvent and DownstreamLevelImpl call, as the method name followed by its arguments. */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Every proxied method returns null, which fits only methods returning void or an object type.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // args is null for a method without parameters, so an empty array is used; the name
            // then goes in front, giving entries like {"onFrame", arg0, arg1, ...}.
            List<Object> call = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
            call.add(0, method.getName());
            calls.add(call.toArray());
            return null;
        }));
    }

    /**
     * Up to 500 rounds of 10 ms. Returns the first matching call without removing it, so a second
     * await may match the same call again.
     */
    private Object[] await(String name, Predicate<Object[]> alsoTrue) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (Object[] call : calls) {
                    if (call[0].equals(name) && alsoTrue.test(call)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " never came");
    }

    @Test
    public void openJoinsAndCameraFramesAndStatisticsReachTheRoomEvent() throws Exception {
        RoomClient client = new RoomClient(activity, 7);
        client.setRoom("room1", "session");
        client.setAccount("acc1", "7", "name", "nick", null);
        client.setStreamAddr("127.0.0.1", 9000);
        client.setMeetingAddr("127.0.0.1", 9);
        client.setRoomEvent(recorder(RoomEvent.class));
        client.setDownstreamLevelEvent(recorder(DownstreamLevelImpl.class));
        client.downStreamCallbackGap = 1;
        client.open();
        // the connected event re-applies the pickers: everyone, audio and video
        for (int i = 0; i < 300 && anylive.getopt(0, VcsApi.OPT_PICKER, 0, "") < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(StreamPicker.PICKER_AUDIO_VIDEO.ordinal(), anylive.getopt(0, VcsApi.OPT_PICKER, 0, ""));

        // ShadowCamera has to have camera 0 registered before openCamera can open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        List<int[]> previews = new ArrayList<>();
        client.openCamera(null, (bytes, w, h, time, length, angle) -> previews.add(new int[]{w, h, length}));
        // VcsApi's camera is private; reflection fetches it so the shadow can deliver a preview
        // frame.
        Field field = VcsApi.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera.Size size = ((Camera) field.get(client.getApi())).getParameters().getPreviewSize();
        // The NV21 length is width × height × 3 / 2, for example 640 × 480 gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        shadowOf((Camera) field.get(client.getApi())).invokePreviewCallback(nv21);
        assertArrayEquals(new int[]{size.width, size.height, nv21.length}, previews.get(0));

        // The preview frame has to come out again as an onFrame event on the RoomEvent.
        Object[] frame = await("onFrame", call -> true);
        // Index 0 holds the method name, so subList(4, 9) takes arguments four through eight of
        // onFrame.
        assertEquals(Arrays.asList(size.width, size.height, VCS_EVENT_TYPE.I420_PIC_DATA, 7, 2),
                Arrays.asList(frame).subList(4, 9));
        // The statistics arrive as JSON strings and are matched by substring.
        await("onSendInfo", call -> ((String) call[1]).contains("\"status\":2"));
        await("onRecvInfo", call -> ((String) call[1]).contains("\"linkid\":7,\"lrl\":0"));
        await("onAverageLrd", call -> call[1].equals(0f));
        assertEquals(DownstreamLevelImpl.GOOD, await("onDownstreamLevel", call -> true)[1]);
        client.close();
    }

    @Test
    public void aMediaRoomThatCannotBeCreatedIsReported() throws Exception {
        RoomClient client = new RoomClient(activity, 7);
        client.setRoom("room1", "session");
        client.setAccount("acc1", "7", "name", "nick", null);
        client.setRoomEvent(recorder(RoomEvent.class));
        List<Integer> taken = new ArrayList<>();
        // Keeps creating rooms until misc returns a negative value, so none is left when open
        // tries to create one.
        for (int room; (room = anylive.misc(0, VcsApi.OPT_ROOM_CREATE, 0, "")) >= 0; ) {
            taken.add(room);
        }
        try {
            client.open();
            // The failure shows up as onEnter with RESULT_VtduTimeout_VALUE.
            await("onEnter", call -> call[1].equals(Models.Result.RESULT_VtduTimeout_VALUE));
        } finally {
            for (int room : taken) {
                anylive.misc(room, VcsApi.OPT_ROOM_EXIT, 0, "");
            }
        }
    }

    @Test
    public void enableRecvPicksTheMediumAsked() {
        RoomClient client = new RoomClient(activity, 7);
        client.setAccount("acc1", "7", "name", "nick", null);
        // With only the third argument true, link 9's picker becomes audio; with only the second
        // true, it becomes video.
        client.enableRecv(9, false, true);
        assertEquals(StreamPicker.PICKER_AUDIO.ordinal(), anylive.getopt(9, VcsApi.OPT_PICKER, 0, ""));
        client.enableRecv(9, true, false);
        assertEquals(StreamPicker.PICKER_VIDEO.ordinal(), anylive.getopt(9, VcsApi.OPT_PICKER, 0, ""));
    }

    @Test
    public void anUploadReportWithoutEntriesIsPassedOver() {
        RoomClient client = new RoomClient(activity, 7);
        client.setAccount("acc1", "7", "name", "nick", null);
        // An empty uploadinfo array must be skipped and leave the account's net level at 4.
        client.VCS_RoomeVent_Callback(VCS_EVENT_TYPE.VCS_STATIST_SEND, 0, 0, "{\"uploadinfo\":[]}");
        assertEquals(4, client.getAccount().getNetLevel());
    }
}
