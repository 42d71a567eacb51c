package com.pellalio.vcs;

import static org.junit.Assert.assertEquals;

import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The room service of the backend stand-in, spoken to with the packets RoomClient sends: Alice over
 * UDP, Bob over MQTT, in one room.
 */
public class RoomSignallingTest extends TestHost.WithBackend {

    private static int run;

    private final Models.Account alice = account("1001", 11);
    private final Models.Account bob = account("1002", 12);
    private String roomId;
    private PacketPeer aliceUdp;
    private PacketPeer bobMqtt;

    @Before
    public void connect() throws Exception {
        roomId = "room-" + ++run;
        aliceUdp = PacketPeer.udp(backend);
        bobMqtt = PacketPeer.mqtt(backend, "bob-room-" + run);
    }

    @After
    public void close() throws Exception {
        aliceUdp.close();
        bobMqtt.close();
    }

    private static Models.Account account(String id, int streamId) {
        return Models.Account.newBuilder().setId(id).setStreamId(streamId)
                .addStreams(Models.Stream.newBuilder().setId(1)).build();
    }

    private void enter(PacketPeer peer, Models.Account account) throws Exception {
        peer.sendRoom(Models.Command.CMD_Room_Enter, RoomServer.EnterRoomRequest.newBuilder().setAccount(account)
                .setRoom(Models.Room.newBuilder().setId(roomId).setSdkNo("5001")).setToken("session").build());
        assertEquals(Models.Result.RESULT_OK, peer.take(Models.Command.CMD_Room_Enter).getResult());
        assertEquals(roomId, RoomServer.RoomNotify.parseFrom(
                peer.take(Models.Command.CMD_Room_NotifyRoom).getData()).getRoom().getId());
    }

    @Test
    public void membersOverUdpAndMqttEnterHeartbeatAndExit() throws Exception {
        enter(aliceUdp, alice);
        enter(bobMqtt, bob);
        assertEquals(alice, RoomServer.AccountNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyAccount).getData()).getAccount());
        assertEquals(bob, RoomServer.EnterNotify.parseFrom(
                aliceUdp.take(Models.Command.CMD_Room_NotifyEnter).getData()).getAccount());

        Models.Account bobMuted = bob.toBuilder().setAudioState(Models.DeviceState.DS_Closed).build();
        bobMqtt.sendRoom(Models.Command.CMD_Room_Heartbeat, RoomServer.HeartbeatRequest.newBuilder()
                .setAccount(bobMuted).setRoomId(roomId).build());
        assertEquals(Models.Result.RESULT_OK, bobMqtt.take(Models.Command.CMD_Room_Heartbeat).getResult());
        assertEquals(bobMuted, RoomServer.AccountNotify.parseFrom(
                aliceUdp.take(Models.Command.CMD_Room_NotifyAccount).getData()).getAccount());

        bobMqtt.sendRoom(Models.Command.CMD_Room_Exit, RoomServer.ExitRoomRequest.newBuilder()
                .setAccountId("1002").setRoomId(roomId).build());
        assertEquals(Models.Result.RESULT_OK, bobMqtt.take(Models.Command.CMD_Room_Exit).getResult());
        assertEquals(12, RoomServer.ExitNotify.parseFrom(
                aliceUdp.take(Models.Command.CMD_Room_NotifyExit).getData()).getAccount().getStreamId());
    }

    @Test
    public void requestsReachTheOthersAsNotices() throws Exception {
        enter(aliceUdp, alice);
        enter(bobMqtt, bob);

        aliceUdp.sendRoom(Models.Command.CMD_Room_Chat, RoomServer.ChatRequest.newBuilder().setAccountId("1001")
                .setRoomId(roomId).setMessage("can you hear me").build());
        assertEquals("can you hear me", RoomServer.ChatNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyChat).getData()).getMessage());

        aliceUdp.sendRoom(Models.Command.CMD_Room_StartToShare, RoomServer.StartToShareRequest.newBuilder()
                .setAccountId("1001").setRoomId(roomId).setSharingType(Models.SharingType.ST_Desktop).build());
        Models.Room shared = RoomServer.RoomNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyRoom).getData()).getRoom();
        assertEquals("ST_Desktop 11", shared.getSharingType() + " " + shared.getSharingSdkno());

        aliceUdp.sendRoom(Models.Command.CMD_Room_HostCtrl, RoomServer.HostCtrlRequest.newBuilder().setAccountId("1001")
                .setRoomId(roomId).setTargetId("1002").setAudioState(Models.DeviceState.DS_Disabled).build());
        assertEquals(Models.DeviceState.DS_Disabled, RoomServer.MyAccountNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyMyAccount).getData()).getAccount().getAudioState());
        aliceUdp.take(Models.Command.CMD_Room_NotifyHostCtrlStream);

        aliceUdp.sendRoom(Models.Command.CMD_Room_HostKickout, RoomServer.HostKickoutRequest.newBuilder()
                .setAccountId("1001").setRoomId(roomId).setTargetId("1002").build());
        assertEquals("1002", RoomServer.KickoutNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyKickout).getData()).getAccountId());
        assertEquals(bob, RoomServer.ExitNotify.parseFrom(
                aliceUdp.take(Models.Command.CMD_Room_NotifyExit).getData()).getAccount());
    }
}
