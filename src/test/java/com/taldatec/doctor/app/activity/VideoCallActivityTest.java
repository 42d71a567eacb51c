/*
 * Tests the video call screen with the app signed in and registered as Alice, and Bob as a
 * PacketPeer on the backend. An accepted outgoing call joins the room, with working mute and
 * speaker controls, until Bob leaves. A call also ends on rejection, hang-up or refusal, and an
 * unanswered call times out and asks for a call-back. An incoming invite opens a screen whose
 * answer joins the room. Bob's take reads his next packet of a given command, so the tests take
 * invites, confirms and room notices in the order they are sent.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.norbeza.android.VcsApi;
import com.norbeza.android.anylive;
import com.pellalio.vcs.Models;
import com.pellalio.vcs.PacketPeer;
import com.pellalio.vcs.Register;
import com.pellalio.vcs.RoomServer;
import com.pellalio.vcs.StreamPicker;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.base.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app logged in as Alice (1001), as the login leaves it; Bob (1002) is a PacketPeer that
 * answers invites and stands in the room.
 */
public class VideoCallActivityTest extends TestHost.WithBackend {

    /**
     * Counts setups across tests so each test gets its own room and Bob gets his own client id.
     */
    private static int run;

    /**
     * Controllers of every screen built in a test, destroyed in logOut.
     */
    private final List<ActivityController<VideoCallActivity>> screens = new ArrayList<>();
    private String room;
    private PacketPeer bob;

    @Before
    public void logIn() throws Exception {
        TestHost.signIn("alice", "alice123");
        room = "call-" + ++run;
        MyApplication app = MyApplication.context();
        String token = app.getRequestToken();
        // Grants the camera and microphone before any call screen is built.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TestHost.bindMqttService();
        VcsServer vcs = VcsServer.getInstance();
        vcs.init(app);
        vcs.setUserInfo("1001", "Alice Chen", "Alice Chen", "");
        // Starts the messaging connection for 1001 directly, with the host, port and server id
        // from the app's resources.
        vcs.start("1001", token, app.getResources().getInteger(R.integer.mqtt_port), app.getString(R.string.mqtt_host),
                app.getString(R.string.signal_server_id));
        // The application receives the messaging events, which is how Bob's invite starts a call
        // screen.
        vcs.setVcsMsgListener(app);
        // Waits for Alice's registration before Bob connects.
        TestHost.await("the registration", () -> backend.isRegistered("1001", token));
        bob = PacketPeer.mqtt(backend, "bob-call-" + run).register("1002");
    }

    @After
    public void logOut() throws Exception {
        for (ActivityController<VideoCallActivity> screen : screens) {
            // Destroys every screen before the connection is stopped.
            screen.destroy();
        }
        // Runs whatever destroy posted and releases the click debounce.
        shadowOf(Looper.getMainLooper()).idle();
        VcsServer.getInstance().stop();
        bob.close();
    }

    private VideoCallActivity open(Intent intent) {
        ActivityController<VideoCallActivity> screen = Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Opens an outgoing video call to Bob in the given room, for order o1 with backDial set.
     */
    private VideoCallActivity call(String roomNo) throws Exception {
        VideoCallActivity call = open(new Intent(MyApplication.context(), VideoCallActivity.class)
                .putExtra("roomNo", roomNo).putExtra("accountId", "1002").putExtra("accountName", "Bob Li")
                .putExtra("callType", "video").putExtra("orderId", "o1").putExtra("backDial", "1")
                .putExtra("isInComingCall", false));
        // Checks the room number in the invite Bob received; this also consumes the invite, so
        // later takes see Bob's next packets.
        assertEquals(roomNo, Register.InviteNotification.parseFrom(
                bob.take(Models.Command.CMD_REG_INVITE_NOTIFICATION).getData()).getRoomNo());
        return call;
    }

    private void bobAnswers(String roomNo, Models.InviteResponse response) throws Exception {
        bob.sendRegister(Models.Command.CMD_REG_INVITE_CONFIRM, Register.InviteConfirm.newBuilder().setInitiatorId("1001")
                .setReceiverId("1002").setRoomNo(roomNo).setResponse(response).build());
    }

    private void bobEnters() throws Exception {
        // Bob joins the test's room with stream id 1002, the id the call screen later plays.
        bob.sendRoom(Models.Command.CMD_Room_Enter, RoomServer.EnterRoomRequest.newBuilder()
                .setAccount(Models.Account.newBuilder().setId("1002").setStreamId(1002))
                .setRoom(Models.Room.newBuilder().setId(room)).build());
        assertEquals(Models.Result.RESULT_OK, bob.take(Models.Command.CMD_Room_Enter).getResult());
    }

    /**
     * Enter notices, exit notices and account changes are parsed as different message types, each
     * of which carries the account.
     */
    private Models.Account bobHears(Models.Command notice) throws Exception {
        byte[] data = bob.take(notice).getData();
        return notice == Models.Command.CMD_Room_NotifyEnter ? RoomServer.EnterNotify.parseFrom(data).getAccount()
                : notice == Models.Command.CMD_Room_NotifyExit ? RoomServer.ExitNotify.parseFrom(data).getAccount()
                : RoomServer.AccountNotify.parseFrom(data).getAccount();
    }

    /**
     * Reads the invite answer the app sent to Bob.
     */
    private Models.InviteResponse bobIsAnswered() throws Exception {
        return Register.InviteConfirm.parseFrom(bob.take(Models.Command.CMD_REG_INVITE_CONFIRM_NOTIFICATION).getData())
                .getResponse();
    }

    @Test
    public void anAcceptedCallMeetsThePeerInTheRoomWithItsControls() throws Exception {
        VideoCallActivity call = call(room);
        assertEquals("Bob Li", call.nickTextView.getText().toString());
        bobEnters();
        bobAnswers(room, Models.InviteResponse.IR_Accepted);

        // The state text switches to the in-call string once Bob has accepted and is in the room.
        TestHost.await("Bob in the call", () -> call.getString(R.string.call_in_call).equals(call.callStateTextView.getText().toString()));
        assertEquals(1002, call.streamID);
        // Bob's stream 1002 is picked for both audio and video.
        assertEquals(StreamPicker.PICKER_AUDIO_VIDEO.ordinal(), anylive.getopt(1002, VcsApi.OPT_PICKER, 0, ""));
        assertEquals("1001", bobHears(Models.Command.CMD_Room_NotifyEnter).getId());
        // Waits for the upload indicator to reach level 4.
        TestHost.await("the upload level", () -> call.mineImage.getDrawable().getLevel() == 4);

        call.mute.performClick();
        // Muting is published to the room as Alice's audio being closed.
        assertEquals(Models.DeviceState.DS_Closed, bobHears(Models.Command.CMD_Room_NotifyAccount).getAudioState());
        // Releases the debounce from the mute tap so the speaker tap is handled.
        shadowOf(Looper.getMainLooper()).idle();
        call.handsFree.performClick();
        assertTrue(call.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // Bob leaving the room ends the call, and the room client is cleared.
        bob.sendRoom(Models.Command.CMD_Room_Exit, RoomServer.ExitRoomRequest.newBuilder()
                .setAccountId("1002").setRoomId(room).build());
        TestHost.await("the end of the call", call::isFinishing);
        assertEquals(null, call.roomClient);
    }

    @Test
    public void ringingEndsWhenTheCalleeRefusesOrTheCallerHangsUp() throws Exception {
        VideoCallActivity refused = call(room);
        bobAnswers(room, Models.InviteResponse.IR_Rejected);
        TestHost.await("the refusal", refused::isFinishing);

        // A new room number keeps this call apart from the refused one.
        VideoCallActivity withdrawn = call(room + "-b");
        withdrawn.hangupBtn.performClick();
        // Hanging up while it rings tells Bob the invite was rejected, and the screen closes at
        // once.
        assertEquals(Models.InviteResponse.IR_Rejected, bobIsAnswered());
        assertTrue(withdrawn.isFinishing());

        VideoCallActivity refusing = incoming(room + "-c");
        // Releases the click debounce left by the earlier hang-up tap.
        shadowOf(Looper.getMainLooper()).idle();
        refusing.refuseBtn.performClick();
        assertEquals(Models.InviteResponse.IR_Rejected, bobIsAnswered());
        TestHost.await("the refusal", refusing::isFinishing);
    }

    @Test
    public void anUnansweredCallIsRejectedAndAsksForACallBack() throws Exception {
        VideoCallActivity call = call(room);
        // Advances the call handler's looper by 60 seconds so the ringing timeout runs.
        shadowOf(call.handler.getLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(Models.InviteResponse.IR_Rejected, bobIsAnswered());
        // The call-back request for order o1 reaches the backend.
        TestHost.await("the call-back request", () -> backend.store.backDials.contains("o1"));
        assertTrue(call.isFinishing());
    }

    /**
     * Bob invites; the screen that the invite opens.
     */
    private VideoCallActivity incoming(String roomNo) throws Exception {
        // Bob invites Alice into the given room.
        bob.sendRegister(Models.Command.CMD_REG_INVITE, Register.InviteRequest.newBuilder()
                .setAccountId("1002").setRoomNo(roomNo).setTargetId("1001").build());
        Intent[] started = new Intent[1];
        // The invite starts the screen from the application context; the array lets the lambda
        // pass the intent out.
        TestHost.await("the call screen", () -> (started[0] = shadowOf(MyApplication.context()).getNextStartedActivity()) != null);
        // Robolectric does not launch started intents, so the screen is built here from the
        // captured one.
        return open(started[0]);
    }

    @Test
    public void anInviteOpensTheScreenAndAnsweringJoinsTheRoomUntilHangUp() throws Exception {
        VideoCallActivity call = incoming(room);
        assertEquals("Bob Li", call.nickTextView.getText().toString());
        // An incoming call shows the answer and refuse buttons.
        assertEquals(View.VISIBLE, call.comingBtnContainer.getVisibility());

        // Bob enters first, so the answered call finds him in the room.
        bobEnters();
        call.answerBtn.performClick();
        assertEquals(Models.InviteResponse.IR_Accepted, bobIsAnswered());
        assertEquals("1001", bobHears(Models.Command.CMD_Room_NotifyEnter).getId());
        // Alice plays Bob's stream once she is in the room.
        TestHost.await("Bob in the call", () -> call.streamID == 1002);

        shadowOf(Looper.getMainLooper()).idle();
        call.hangupBtn.performClick();
        // Hanging up sends Alice out of the room, and Bob hears her exit.
        assertEquals("1001", bobHears(Models.Command.CMD_Room_NotifyExit).getId());
        assertTrue(call.isFinishing());
    }
}
