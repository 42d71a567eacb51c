/*
 * Drives VcsApi through register, init, callback setup, room creation and join against a local
 * address, then checks what reaches the room callback. Engine events come from other threads and
 * are posted to the main looper, so checks idle the looper in a polling loop. One test feeds an
 * NV21 preview frame through a shadow camera and expects it back split into I420 planes. The other
 * two check that an engine with no handler drops events, and that audio status and upload
 * statistics reach different callbacks.
 */
package com.norbeza.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.taldatec.doctor.app.TestHost;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class VcsApiTest {

    /** What the engine hands to the room callback: events as "what/lParam/str", frames as they come. */
    static class Room implements IVCSCB {
        final List<String> events = new ArrayList<>();
        final List<Object[]> frames = new ArrayList<>();

        @Override
        public void VCS_RoomeVent_Callback(int what, int lParam, int wParam, String str) {
            // wParam is left out, so two events that differ only in wParam look the same in this
            // list.
            events.add(what + "/" + lParam + "/" + str);
        }

        @Override
        public void VCS_ClientFrame_Callback(byte[] y, byte[] u, byte[] v, int w, int h, int type, int client, int track, int exci) {
            // exci is left out, so the array has eight slots, and indexes 3 to 7 hold w, h, type,
            // client and track.
            frames.add(new Object[]{y, u, v, w, h, type, client, track});
        }
    }

    /** Idles the main looper until events posted from the engine's threads have arrived. */
    static void awaitEvents(List<?> events, int count) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds, before the assert reports the events
        // that did arrive.
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("events: " + events, events.size() >= count);
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private VcsApi joined(Room room) throws InterruptedException {
        VcsApi api = new VcsApi(activity);
        api.VCS_RegisterSDK();
        api.VCS_Init();
        api.VCS_SetRoomEvent(-1, room, activity);
        api.VCS_SetPicDataEvent(-1, room, activity);
        // Room "7" goes with the 7 given to the join and with the client value expected on the
        // frame later.
        int handle = api.VCS_CreateRoom("127.0.0.1", 9000, "7", "");
        assertTrue(handle >= 0);
        // A join is expected to return 0 and then produce at least one room event.
        assertEquals(0, api.VCS_JoniRoom(handle, 7));
        awaitEvents(room.events, 1);
        return api;
    }

    @Test
    public void joinConnectsAndACapturedCameraFrameComesBackAsI420() throws InterruptedException {
        Room room = new Room();
        VcsApi api = joined(room);
        assertEquals(VCS_EVENT_TYPE.VCS_CONNECT_EVENT + "/2309/", room.events.get(0));

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Registered before the camera is opened, so the shadow reports a front camera with
        // orientation 270.
        ShadowCamera.addCameraInfo(0, front);
        int[] size = new int[2];
        List<Integer> lengths = new ArrayList<>();
        api.VCS_SetRealSizeListen(new realPreviewSize() {
            @Override
            public void OnrealSize(int width, int height, int rotation) {
                size[0] = width;
                size[1] = height;
            }

            @Override
            public void capPicture(String path) {
            }
        });
        api.VCS_InitCamera(null, true);
        api.VCS_SetCameraCallbak((data, w, h, time, length) -> lengths.add(length));
        api.OpenCamera();
        api.startCameraPreview();
        api.startCapture();
        // The preview size arrives through OnrealSize while the preview starts, and the test frame
        // is built to that size.
        int w = size[0], h = size[1], ySize = w * h;
        byte[] nv21 = new byte[ySize * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // NV21 stores the full Y plane, then V and U interleaved: even offsets after Y hold V
            // (200) and odd offsets hold U (60).
            nv21[i] = (byte) (i < ySize ? 16 : (i - ySize) % 2 == 0 ? 200 : 60); // Y, then V, U
        }
        shadowOf(api.mCamera).invokePreviewCallback(nv21);
        // The camera callback gets the whole buffer's length, w*h*3/2.
        assertEquals(List.of(nv21.length), lengths);

        api.VCS_getClientFrame();
        assertEquals(1, room.frames.size());
        Object[] frame = room.frames.get(0);
        // I420 keeps U and V as separate planes, each a quarter of the Y size; a 640x480 frame
        // would have 307200 Y bytes and 76800 bytes each for U and V.
        byte[] u = new byte[ySize / 4], v = new byte[ySize / 4];
        java.util.Arrays.fill(u, (byte) 60);
        java.util.Arrays.fill(v, (byte) 200);
        // The Y plane must come through unchanged.
        assertArrayEquals(java.util.Arrays.copyOf(nv21, ySize), (byte[]) frame[0]);
        assertArrayEquals(u, (byte[]) frame[1]);
        assertArrayEquals(v, (byte[]) frame[2]);
        assertArrayEquals(new Object[]{w, h, VCS_EVENT_TYPE.I420_PIC_DATA, 7, 1}, java.util.Arrays.copyOfRange(frame, 3, 8));
        api.VCS_CloseCamera();
        api.VCS_Cleanup();
    }

    @Test
    public void anEngineEventWithNoHandlerSetIsDropped() {
        // as after releaseSDK, or with only setdataCb called: the engine's thread must not throw
        anylive engine = new anylive();
        // Both entry points are called with no handler set; the test passes as long as neither
        // throws.
        engine.event_cb(VCS_EVENT_TYPE.VCS_CONNECT_EVENT, 2309, 0, new byte[0]);
        engine.on_event(VCS_EVENT_TYPE.VCS_CONNECT_EVENT, 2309, 0, "");
    }

    @Test
    public void audioEventsGoToAudioStatusInfoAndStatisticsToTheRoom() throws InterruptedException {
        Room room = new Room();
        VcsApi api = joined(room);
        List<String> audio = new ArrayList<>();
        api.VCS_SetAudioEventCallback((type, p1, p2, text) -> audio.add(type + ":" + text));
        api.VCS_GetAudioRecvStatus();
        api.VCS_GetUploadStatus();
        awaitEvents(room.events, 2);
        // The receive status reaches the audio callback alone, with an empty audioInfo list as its
        // text.
        assertEquals(List.of("34:{\"audioInfo\":[]}"), audio);
        // Upload statistics go to the room callback instead, as its second event after the
        // connect, with lParam 0 and JSON that opens with an uploadinfo array.
        assertTrue(room.events.get(1), room.events.get(1).startsWith("32/0/{\"uploadinfo\":[{"));
        api.VCS_Cleanup();
    }
}
