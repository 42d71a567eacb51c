package com.pellalio.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pellalio.vcs.impl.MqttConnectActionImpl;
import com.pellalio.vcs.impl.MqttRegisterConnectStatusImpl;
import com.pellalio.vcs.util.MessageManager;
import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VcsServer and MessageManager as account 1001 (Alice) against the backend stand-in; the other
 * accounts are PacketPeers.
 */
public class VcsServerTest extends TestHost.WithBackend {

    /**
     * Static so that tokens stay unique across the test instances JUnit creates.
     */
    private static int run;

    /**
     * Each entry is a listener call turned into a string of its kind and fields.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Register.RegChatResponse> responses = new ArrayList<>();
    private final List<Models.ImBody> messages = new ArrayList<>();
    private final List<PacketPeer> peers = new ArrayList<>();
    /**
     * Set by the connect action's onSuccess.
     */
    private boolean connected;
    /**
     * Set by the first heartbeat that was sent.
     */
    private boolean registered;

    @Before
    public void connectAlice() {
        TestHost.bindMqttService();
        VcsServer vcs = VcsServer.getInstance();
        vcs.init((Application) RuntimeEnvironment.getApplication());
        vcs.setUserInfo("1001", "alice", "Alice Chen", "/files/avatar/1001.png");
        vcs.setConnectStatusListener(new MqttRegisterConnectStatusImpl() {
            @Override
            public void onConnectComplete(boolean reConnect, String serverURI) {
            }

            @Override
            public void onConnectionLost(Throwable cause) {
            }

            @Override
            public void onHeartBeat(boolean sent, int failures) {
                // The OR keeps the flag true once one heartbeat has been sent, even if a later one
                // fails.
                registered |= sent;
            }
        });
        // The token is "alice-" plus the incremented run, so each test's connection is new.
        vcs.start("1001", "alice-" + ++run, backend.mqttPort, backend.host, "vcs", new MqttConnectActionImpl() {
            @Override
            public void onSuccess() {
                connected = true;
            }

            @Override
            public void onFailure(String msg) {
            }

            @Override
            public void onSubscribeTopicFailure(String topic) {
            }
        });
        vcs.setVcsMsgListener(new VcsServer.VcsMsgListener() {
            @Override
            public void inviteNotification(String accountId, String accountPortrait, String accountName,
                                           String targetId, String roomNo, String roomName, String roomPwd) {
                // Builds "invite", then account id, name, portrait, target id and room number,
                // separated by spaces.
                heard.add("invite " + accountId + " " + accountName + " " + accountPortrait + " " + targetId + " " + roomNo);
            }

            @Override
            public void inviteConfirmNotification(String roomNo, String receiverId, Models.InviteResponse inviteResponse) {
                heard.add("confirm " + roomNo + " " + receiverId + " " + inviteResponse);
            }

            @Override
            public void waitingUpdate(Register.WaitingAccount account) {
                heard.add("waiting " + account.getId() + " " + account.getStatus());
            }

            @Override
            public void waitingBroadcast(Register.WaitingAccount account) {
                heard.add("broadcast " + account.getId());
            }

            @Override
            public void meetingBegin(Register.MeetingBeginNotify event) {
            }
        });
        // responses gets the server's answers to sent chats, and messages gets chats from others.
        MessageManager.getInstance().setMsgResCallback(responses::add);
        MessageManager.getInstance().addMessageCallback(messages::add);
        // Waits for a heartbeat to be sent, then requires that the connection had succeeded by
        // then.
        TestHost.await("the first heartbeat", () -> registered);
        assertTrue(connected);
    }

    @After
    public void disconnect() throws Exception {
        VcsServer.getInstance().stop();
        for (PacketPeer peer : peers) {
            peer.close();
        }
    }

    private PacketPeer peer(String accountId) throws Exception {
        // The token is "<accountId>-<run>"; the peer is registered before it is returned and kept
        // so disconnect can close it.
        PacketPeer peer = PacketPeer.mqtt(backend, accountId + "-" + run).register(accountId);
        peers.add(peer);
        return peer;
    }

    @Test
    public void heartbeatsGoOnAfterARestart() throws Exception {
        // VcsServer is stopped, and after 1.5 s no thread may still run its code; connectAlice is
        // then run again, and the @After stops the server once more.
        VcsServer.getInstance().stop();
        Thread.sleep(1500);
        assertFalse(heartbeatThreadRuns());
        connectAlice();
        TestHost.await("the heartbeat thread", VcsServerTest::heartbeatThreadRuns);
    }

    private static boolean heartbeatThreadRuns() {
        // A thread counts if any frame's class is nested in VcsServer, with a "$" after its name;
        // threads with empty stacks are skipped.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> stack.length > 0
                && Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(VcsServer.class.getName() + "$")));
    }

    @Test
    public void registeredAccountHearsInvites() throws Exception {
        // The request carries only account id, room and target; the name and portrait heard by
        // VcsServer come from the server side.
        peer("1002").sendRegister(Models.Command.CMD_REG_INVITE, Register.InviteRequest.newBuilder()
                .setAccountId("1002").setRoomNo("room-1").setTargetId("1001").build());

        TestHost.await("the invite", () -> !heard.isEmpty());
        assertEquals("invite 1002 Bob Li http://127.0.0.1:9000/files/avatar/1002.png 1001 room-1", heard.get(0));
    }

    @Test
    public void inviteAndItsAnswerReachTheOtherAccount() throws Exception {
        PacketPeer bob = peer("1002");
        // Account 1002 has to receive the name given to setUserInfo, and the relative avatar path
        // comes back prefixed with a server address.
        VcsServer.getInstance().inviteAcc("room-2", "1002");

        Register.InviteNotification invite = Register.InviteNotification.parseFrom(
                bob.take(Models.Command.CMD_REG_INVITE_NOTIFICATION).getData());
        assertEquals("1001 Alice Chen http://127.0.0.1:9000/files/avatar/1001.png room-2", invite.getAccountId() + " "
                + invite.getAccountName() + " " + invite.getAccountPortrait() + " " + invite.getRoomNo());

        // The answer from 1002 reaches 1001's listener as inviteConfirmNotification.
        bob.sendRegister(Models.Command.CMD_REG_INVITE_CONFIRM, Register.InviteConfirm.newBuilder()
                .setInitiatorId("1001").setReceiverId("1002").setRoomNo("room-2")
                .setResponse(Models.InviteResponse.IR_Accepted).build());
        TestHost.await("the answer", () -> !heard.isEmpty());
        assertEquals("confirm room-2 1002 IR_Accepted", heard.get(0));
    }

    @Test
    public void callCancelWithdrawsTheInvite() throws Exception {
        PacketPeer bob = peer("1002");
        VcsServer.getInstance().inviteAcc("room-c", "1002");
        bob.take(Models.Command.CMD_REG_INVITE_NOTIFICATION);

        // Withdrawing sends 1002 an InviteConfirm with 1001 as receiver and IR_Rejected.
        VcsServer.getInstance().callCancel("room-c", "1002");
        Register.InviteConfirm withdrawn = Register.InviteConfirm.parseFrom(
                bob.take(Models.Command.CMD_REG_INVITE_CONFIRM_NOTIFICATION).getData());
        assertEquals("room-c 1001 IR_Rejected", withdrawn.getRoomNo() + " " + withdrawn.getReceiverId() + " " + withdrawn.getResponse());
    }

    @Test
    public void callInvitesEachAccountAndTheWaitingRoomReachesTheCall() throws Exception {
        PacketPeer bob = peer("1002");
        PacketPeer carol = peer("1003");
        // call invites each waiting account in the list, so both peers receive a notification.
        VcsServer.getInstance().call("room-3", false, List.of(
                Register.WaitingAccount.newBuilder().setId("1002").build(),
                Register.WaitingAccount.newBuilder().setId("1003").build()));
        bob.take(Models.Command.CMD_REG_INVITE_NOTIFICATION);
        carol.take(Models.Command.CMD_REG_INVITE_NOTIFICATION);

        Register.WaitingAccount bobAccepts = Register.WaitingAccount.newBuilder().setId("1002")
                .setStatus(Register.InviteStatus.IS_Accepted).setRoomNo("room-3").build();
        // An update from 1002 reaches 1001's waitingUpdate, and 1003 gets a broadcast with exactly
        // the account 1002 sent.
        bob.sendRegister(Models.Command.CMD_REG_Waiting, Register.WaitingRoom.newBuilder().setAccount(bobAccepts).build());
        TestHost.await("the waiting room update", () -> !heard.isEmpty());
        assertEquals("waiting 1002 IS_Accepted", heard.get(0));
        assertEquals(bobAccepts, Register.WaitingRoomBroadcast.parseFrom(
                carol.take(Models.Command.CMD_REG_WaitingBroadcast).getData()).getAccount());
    }

    @Test
    public void chatToAnAccountIsAnsweredAndDelivered() throws Exception {
        PacketPeer bob = peer("1002");

        // sendMessage returns the body it sent; the answer has the same id and a positive
        // createdAt.
        Models.ImBody sent = MessageManager.getInstance().sendMessage("1002", "hello");
        TestHost.await("the answer", () -> !responses.isEmpty());
        assertEquals(sent.getId(), responses.get(0).getId());
        assertTrue(responses.get(0).getCreatedAt() > 0);
        Models.ImBody delivered = Register.RegChatNotify.parseFrom(
                bob.take(Models.Command.CMD_REG_Chat_Notify).getData()).getImBody();
        // The delivered body equals the sent one with only createdAt filled in from the answer.
        assertEquals(sent.toBuilder().setCreatedAt(responses.get(0).getCreatedAt()).build(), delivered);

        bob.sendRegister(Models.Command.CMD_REG_Chat, Register.RegChatRequest.newBuilder().setImBody(
                Models.ImBody.newBuilder().setSrcId("1002").setDstId("1001").setMessage("hi")).build());
        TestHost.await("the message", () -> !messages.isEmpty());
        assertEquals("1002 hi", messages.get(0).getSrcId() + " " + messages.get(0).getMessage());
    }

    @Test
    public void groupChatReachesTheOtherMembersButNotTheSender() throws Exception {
        PacketPeer bob = peer("1002");

        // After the answer arrives, messages must still be empty, since the sender does not get
        // its own group message, while 1002 receives it with the same id.
        Models.ImBody sent = MessageManager.getInstance().sendGroupMessage("2001", "rounds at nine");
        TestHost.await("the answer", () -> !responses.isEmpty());
        assertEquals(List.of(), messages);
        assertEquals(sent.getId(), Register.RegChatNotify.parseFrom(
                bob.take(Models.Command.CMD_REG_Chat_Notify).getData()).getImBody().getId());
    }

    @Test
    public void unknownTokensAndGarbageAreIgnored() throws Exception {
        PacketPeer bob = peer("1002");
        // This invite sets no account id; it is sent below to an unknown token.
        byte[] invite = new Packet(Models.Command.CMD_REG_INVITE, Register.InviteRequest.newBuilder()
                .setRoomNo("room-x").setTargetId("1001").build().toByteArray()).toBytesArray();
        bob.sendRaw("vcs/reg/vcs/nobody", invite);
        // Three bytes that are not a packet.
        bob.sendRaw("vcs/reg/vcs/1002-" + run, new byte[]{1, 2, 3});
        // A valid packet whose body is not an InviteRequest.
        bob.sendRaw("vcs/reg/vcs/1002-" + run, new Packet(Models.Command.CMD_REG_INVITE, new byte[]{9, 9}).toBytesArray());
        // A room command with an unreadable body.
        bob.sendRaw("vcs/room/vcs/1002-" + run, new Packet(Models.Command.CMD_Room_Enter, new byte[]{9}).toBytesArray());
        // A valid invite without an account id; heard's first entry names 1002, so the sender
        // comes from the token, and none of the four packets before it produced an entry ahead of
        // it.
        bob.sendRegister(Models.Command.CMD_REG_INVITE, Register.InviteRequest.newBuilder()
                .setRoomNo("room-4").setTargetId("1001").build());

        TestHost.await("the invite", () -> !heard.isEmpty());
        assertEquals("invite 1002 Bob Li http://127.0.0.1:9000/files/avatar/1002.png 1001 room-4", heard.get(0));
    }
}
