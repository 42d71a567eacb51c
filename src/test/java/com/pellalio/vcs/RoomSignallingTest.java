package com.pellalio.vcs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The room service of the backend stand-in: Alice over UDP (a RoomClient, or the packets it
 * sends), Bob over MQTT, in one room.
 */
public class RoomSignallingTest extends TestHost.WithBackend {

    /**
     * Static because JUnit makes a new instance for each test; it keeps room ids and tokens unique
     * for the whole run.
     */
    private static int run;

    /**
     * Each account has one stream with id 1; the second argument sets its stream id.
     */
    private final Models.Account alice = account("1001", 11);
    private final Models.Account bob = account("1002", 12);
    private String roomId;
    private PacketPeer aliceUdp;
    private PacketPeer bobMqtt;

    @Before
    public void connect() throws Exception {
        // Pre-increment, so the first test uses room-1.
        roomId = "room-" + ++run;
        aliceUdp = PacketPeer.udp(backend);
        // Each test's MQTT peer connects under a token no earlier test used.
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

    /**
     * Consumes both the reply and the NotifyRoom, so later takes on this peer only see later
     * packets.
     */
    private void enter(PacketPeer peer, Models.Account account) throws Exception {
        peer.sendRoom(Models.Command.CMD_Room_Enter, RoomServer.EnterRoomRequest.newBuilder().setAccount(account)
                .setRoom(Models.Room.newBuilder().setId(roomId).setSdkNo("5001")).setToken("session").build());
        assertEquals(Models.Result.RESULT_OK, peer.take(Models.Command.CMD_Room_Enter).getResult());
        assertEquals(roomId, RoomServer.RoomNotify.parseFrom(
                peer.take(Models.Command.CMD_Room_NotifyRoom).getData()).getRoom().getId());
    }

    /** Records each RoomEvent call as its name and its first argument (an account as its id). */
    private static RoomEvent recorder(List<String> heard) {
        // Records only the first argument, replacing an account by its id so the tests can compare
        // plain strings; methods without arguments record an empty string.
        return (RoomEvent) Proxy.newProxyInstance(RoomEvent.class.getClassLoader(), new Class<?>[]{RoomEvent.class},
                (proxy, method, args) -> {
                    Object first = args == null ? "" : args[0];
                    // For example, onNotifyEnter with account 1002 is recorded as "onNotifyEnter
                    // 1002", and onEnter with 0 as "onEnter 0".
                    heard.add(method.getName() + " " + (first instanceof Models.Account ? ((Models.Account) first).getId() : first));
                    return null;
                });
    }

    @Test
    public void aRoomClientOverUdpEntersSeesAMemberOverMqttComeAndGoAndLeavesAtOnce() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        RoomClient client = new RoomClient(Robolectric.buildActivity(Activity.class).setup().get(), 11);
        client.setRoom(roomId, "session");
        client.setAccount("1001", "11", "alice", "Alice", "");
        client.setStreamAddr(backend.host, 7000);
        client.setMeetingAddr(backend.host, backend.meetingPort);
        client.setRoomEvent(recorder(heard));
        client.open();
        TestHost.await("the entry", () -> heard.contains("onEnter 0"));

        enter(bobMqtt, bob);
        TestHost.await("bob's entry", () -> heard.contains("onNotifyEnter 1002"));
        // A heartbeat with audio closed is answered OK, and the client hears it as onNotifyAccount
        // for 1002.
        bobMqtt.sendRoom(Models.Command.CMD_Room_Heartbeat, RoomServer.HeartbeatRequest.newBuilder()
                .setAccount(bob.toBuilder().setAudioState(Models.DeviceState.DS_Closed)).setRoomId(roomId).build());
        assertEquals(Models.Result.RESULT_OK, bobMqtt.take(Models.Command.CMD_Room_Heartbeat).getResult());
        TestHost.await("bob's heartbeat", () -> heard.contains("onNotifyAccount 1002"));

        bobMqtt.sendRoom(Models.Command.CMD_Room_Exit, RoomServer.ExitRoomRequest.newBuilder()
                .setAccountId("1002").setRoomId(roomId).build());
        TestHost.await("bob's exit", () -> heard.contains("onNotifyExit 1002"));
        // Account 1002 enters again so that it is in the room to receive the client's exit notice;
        // close has to send the exit right away, since take waits only about five seconds.
        enter(bobMqtt, bob);
        client.close();
        assertEquals("1001", RoomServer.ExitNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyExit).getData()).getAccount().getId());
    }

    @Test
    public void aPacketSentRightBeforeCloseStillGoesOut() throws Exception {
        enter(aliceUdp, alice);
        enter(bobMqtt, bob);
        // The exit is sent and the socket closed at once; the notice to the MQTT peer shows that
        // the packet still went out.
        UdpSocket socket = new UdpSocket();
        socket.open();
        socket.send(new Packet(Models.Command.CMD_Room_Exit, RoomServer.ExitRoomRequest.newBuilder().setAccountId("1001")
                .setRoomId(roomId).build().toByteArray()), InetAddress.getByName(backend.host), backend.meetingPort);
        socket.close();
        // The notice carries the whole account given at entry, not just its id.
        assertEquals(alice, RoomServer.ExitNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyExit).getData()).getAccount());
    }

    @Test
    public void aNoticeOfNicknameAndRoleKeepsBoth() throws Exception {
        // VcsServer has to be running and registered under this token before the client opens,
        // because setMqttServerId makes the client take room notices over MQTT.
        TestHost.bindMqttService();
        VcsServer.getInstance().init(RuntimeEnvironment.getApplication());
        VcsServer.getInstance().setUserInfo("1001", "alice", "Alice", "");
        VcsServer.getInstance().start("1001", "alice-room-" + run, backend.mqttPort, backend.host, "vcs");
        TestHost.await("the registration", () -> backend.isRegistered("1001", "alice-room-" + run));
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        RoomClient client = new RoomClient(Robolectric.buildActivity(Activity.class).setup().get(), 11);
        client.setRoom(roomId, "session");
        client.setAccount("1001", "11", "alice", "Alice", "");
        client.setStreamAddr(backend.host, 7000);
        client.setMqttServerId("vcs");
        client.setRoomEvent(recorder(heard));
        client.open();
        TestHost.await("the entry", () -> heard.contains("onEnter 0"));

        // Published straight to the client's vcs/roomclient topic, the way the room service would
        // address it.
        bobMqtt.sendRaw("vcs/roomclient/alice-room-" + run, new Packet(Models.Command.CMD_Room_NotifyMyAccount,
                RoomServer.MyAccountNotify.newBuilder().setAccount(Models.Account.newBuilder().setNickname("Dr. Chen")
                        .setRole(Models.ConferenceRole.CR_Host)).build().toByteArray()).toBytesArray());
        TestHost.await("the notice", () -> heard.stream().anyMatch(call -> call.startsWith("onNotifyMyAccount")));
        // Both the nickname and the role from the notice have to land on the client's account.
        assertEquals("Dr. Chen CR_Host", client.getAccount().getNickname() + " " + client.getAccount().getRole());
        client.close();
        // VcsServer is a singleton, so it is stopped before the next test starts it again.
        VcsServer.getInstance().stop();
    }

    @Test
    public void requestsReachTheOthersAsNotices() throws Exception {
        enter(aliceUdp, alice);
        enter(bobMqtt, bob);

        // Each request from the UDP peer has to reach the MQTT peer as the matching notice.
        aliceUdp.sendRoom(Models.Command.CMD_Room_Chat, RoomServer.ChatRequest.newBuilder().setAccountId("1001")
                .setRoomId(roomId).setMessage("can you hear me").build());
        assertEquals("can you hear me", RoomServer.ChatNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyChat).getData()).getMessage());

        // Starting to share sends a room notice whose room carries the sharing type and the
        // sharer's sdkno.
        aliceUdp.sendRoom(Models.Command.CMD_Room_StartToShare, RoomServer.StartToShareRequest.newBuilder()
                .setAccountId("1001").setRoomId(roomId).setSharingType(Models.SharingType.ST_Desktop).build());
        Models.Room shared = RoomServer.RoomNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyRoom).getData()).getRoom();
        assertEquals("ST_Desktop 11", shared.getSharingType() + " " + shared.getSharingSdkno());

        // Host control sends the target a MyAccountNotify with audio disabled; the sender gets
        // NotifyHostCtrlStream, which is taken here only to check that it arrived.
        aliceUdp.sendRoom(Models.Command.CMD_Room_HostCtrl, RoomServer.HostCtrlRequest.newBuilder().setAccountId("1001")
                .setRoomId(roomId).setTargetId("1002").setAudioState(Models.DeviceState.DS_Disabled).build());
        assertEquals(Models.DeviceState.DS_Disabled, RoomServer.MyAccountNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyMyAccount).getData()).getAccount().getAudioState());
        aliceUdp.take(Models.Command.CMD_Room_NotifyHostCtrlStream);

        // A kickout tells the target, and the other members get an ExitNotify with the removed
        // account.
        aliceUdp.sendRoom(Models.Command.CMD_Room_HostKickout, RoomServer.HostKickoutRequest.newBuilder()
                .setAccountId("1001").setRoomId(roomId).setTargetId("1002").build());
        assertEquals("1002", RoomServer.KickoutNotify.parseFrom(
                bobMqtt.take(Models.Command.CMD_Room_NotifyKickout).getData()).getAccountId());
        assertEquals(bob, RoomServer.ExitNotify.parseFrom(
                aliceUdp.take(Models.Command.CMD_Room_NotifyExit).getData()).getAccount());
    }
}
