package backend;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.pellalio.vcs.Models.Account;
import com.pellalio.vcs.Models.Command;
import com.pellalio.vcs.Models.ConferenceRole;
import com.pellalio.vcs.Models.DeviceState;
import com.pellalio.vcs.Models.Operation;
import com.pellalio.vcs.Models.Result;
import com.pellalio.vcs.Models.SharingType;
import com.pellalio.vcs.Models.Stream;
import com.pellalio.vcs.Packet;
import com.pellalio.vcs.RoomServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The room service: meeting rooms, their members and the notices between them, the same over MQTT
 * and UDP. A room begins with its first Enter and ends when its last member leaves; a member that
 * sends nothing for the timeout leaves as if it had sent Exit. Requests name their room and sender;
 * what names no member of a room is ignored.
 */
class RoomService {

    /** Where a member's packets go: its MQTT topic or its UDP address. */
    interface Peer {
        void send(Packet packet);
    }

    private static class Member {
        Account account;
        Peer peer;
        long seen;
    }

    private static class Room {
        com.pellalio.vcs.Models.Room.Builder room;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final long timeoutMillis;

    RoomService(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    synchronized void onPacket(Packet packet, Peer peer) throws InvalidProtocolBufferException {
        Command command = packet.getCommand();
        byte[] data = packet.getData();
        if (command == Command.CMD_Room_Enter) {
            enter(RoomServer.EnterRoomRequest.parseFrom(data), peer);
        } else if (command == Command.CMD_Room_Heartbeat) {
            RoomServer.HeartbeatRequest request = RoomServer.HeartbeatRequest.parseFrom(data);
            Room room = room(request.getRoomId(), request.getAccount().getId());
            if (room != null) {
                Member member = seen(room, request.getAccount().getId(), peer);
                member.account = request.getAccount();
                peer.send(new Packet(Command.CMD_Room_Heartbeat, Result.RESULT_OK, null));
                toOthers(room, member.account.getId(), Command.CMD_Room_NotifyAccount,
                        RoomServer.AccountNotify.newBuilder().setAccount(member.account).build());
            }
        } else if (command == Command.CMD_Room_Exit) {
            RoomServer.ExitRoomRequest request = RoomServer.ExitRoomRequest.parseFrom(data);
            Room room = room(request.getRoomId(), request.getAccountId());
            if (room != null) {
                peer.send(new Packet(Command.CMD_Room_Exit, Result.RESULT_OK, null));
                leave(room, room.members.get(request.getAccountId()));
            }
        } else if (command != null) {
            relay(command, data);
        }
    }

    /**
     * Answers Enter, tells the newcomer the room and who is in it, and the others that it came. A
     * member that enters again is announced to the others as an account update.
     */
    private void enter(RoomServer.EnterRoomRequest request, Peer peer) {
        Account account = request.getAccount();
        Room room = rooms.computeIfAbsent(request.getRoom().getId(), id -> new Room());
        if (room.room == null) {
            room.room = request.getRoom().toBuilder();
        }
        boolean again = room.members.containsKey(account.getId());
        peer.send(new Packet(Command.CMD_Room_Enter, Result.RESULT_OK, null));
        peer.send(new Packet(Command.CMD_Room_NotifyRoom,
                RoomServer.RoomNotify.newBuilder().setRoom(room.room).build().toByteArray()));
        for (Member member : room.members.values()) {
            if (!member.account.getId().equals(account.getId())) {
                peer.send(new Packet(Command.CMD_Room_NotifyAccount,
                        RoomServer.AccountNotify.newBuilder().setAccount(member.account).build().toByteArray()));
            }
        }
        seen(room, account.getId(), peer).account = account;
        if (again) {
            toOthers(room, account.getId(), Command.CMD_Room_NotifyAccount,
                    RoomServer.AccountNotify.newBuilder().setAccount(account).build());
        } else {
            toOthers(room, account.getId(), Command.CMD_Room_NotifyEnter,
                    RoomServer.EnterNotify.newBuilder().setAccount(account).build());
        }
    }

    /**
     * The requests a member makes of the room, passed on as the matching notices.
     */
    private void relay(Command command, byte[] data) throws InvalidProtocolBufferException {
        switch (command) {
            case CMD_Room_StreamChanged: {
                RoomServer.StreamChangedRequest request = RoomServer.StreamChangedRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                if (room == null) {
                    return;
                }
                Member member = room.members.get(request.getAccountId());
                member.account = withStream(member.account, request.getOperation(), request.getStream());
                toOthers(room, request.getAccountId(), Command.CMD_Room_NotifyStreamChanged,
                        RoomServer.StreamNotify.newBuilder().setAccountId(request.getAccountId())
                                .setSdkNo("" + member.account.getStreamId()).setOperation(request.getOperation())
                                .setStream(request.getStream()).setRoomId(request.getRoomId()).build());
                return;
            }
            case CMD_Room_Passthrough: {
                RoomServer.PassthroughRequest request = RoomServer.PassthroughRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                if (room != null) {
                    toTarget(room, request.getAccountId(), request.getTargetId(), Command.CMD_Room_NotifyPassthrough,
                            RoomServer.PassthroughNotify.newBuilder().setAccountId(request.getAccountId())
                                    .setRoomId(request.getRoomId()).setMessage(request.getMessage())
                                    .setTargetId(request.getTargetId()).build());
                }
                return;
            }
            case CMD_Room_Chat: {
                RoomServer.ChatRequest request = RoomServer.ChatRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                if (room != null) {
                    toTarget(room, request.getAccountId(), request.getTargetId(), Command.CMD_Room_NotifyChat,
                            RoomServer.ChatNotify.newBuilder().setAccountId(request.getAccountId())
                                    .setAccountName(request.getAccountName())
                                    .setAccountPortrait(request.getAccountPortrait()).setType(request.getType())
                                    .setRoomId(request.getRoomId()).setMessage(request.getMessage())
                                    .setTargetId(request.getTargetId())
                                    .setCreatedAt(System.currentTimeMillis() / 1000).build());
                }
                return;
            }
            case CMD_Room_StartToShare: {
                RoomServer.StartToShareRequest request = RoomServer.StartToShareRequest.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(), room -> room.room
                        .setSharingType(request.getSharingType())
                        .setSharingSdkno("" + room.members.get(request.getAccountId()).account.getStreamId()));
                return;
            }
            case CMD_Room_StopSharing: {
                RoomServer.StopSharingRequest request = RoomServer.StopSharingRequest.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(),
                        room -> room.room.setSharingType(SharingType.ST_None).setSharingSdkno(""));
                return;
            }
            case CMD_Room_SetRoomState: {
                RoomServer.SetRoomStateRequest request = RoomServer.SetRoomStateRequest.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(), room -> room.room
                        .setVideoState(request.getVideoState()).setAudioState(request.getAudioState()));
                return;
            }
            case CMD_Room_SetMute: {
                RoomServer.SetMemberMuteRequest request = RoomServer.SetMemberMuteRequest.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(), room -> room.room.setMute(request.getMute()));
                return;
            }
            case CMD_Room_HostWhiteBoard: {
                RoomServer.HostWhiteBoardRequest request = RoomServer.HostWhiteBoardRequest.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(),
                        room -> room.room.setWhiteBoard(request.getIsOpen()));
                return;
            }
            case CMD_Room_SetWaterMark: {
                RoomServer.SetWaterMark request = RoomServer.SetWaterMark.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(),
                        room -> room.room.setWatermark(request.getWatermark()));
                return;
            }
            case CMD_Room_SetRelieveAstate: {
                RoomServer.SetRoomRelieveAstateRequest request = RoomServer.SetRoomRelieveAstateRequest.parseFrom(data);
                changeRoom(request.getRoomId(), request.getAccountId(),
                        room -> room.room.setRelieveAstate(request.getRelieveAstate()));
                return;
            }
            case CMD_Room_HostCtrl: {
                RoomServer.HostCtrlRequest request = RoomServer.HostCtrlRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                if (room != null) {
                    hostCtrl(room, request.getAccountId(), request.getTargetId(),
                            request.getVideoState(), request.getAudioState());
                }
                return;
            }
            case CMD_Room_SetMemberState: {
                RoomServer.SetMemberStateRequest request = RoomServer.SetMemberStateRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                for (String targetId : room == null ? List.<String>of() : request.getTargetidsList()) {
                    hostCtrl(room, request.getAccountId(), targetId, request.getVideoState(), request.getAudioState());
                }
                return;
            }
            case CMD_Room_SetMemberNameHost: {
                RoomServer.SetMemberNameHostRequest request = RoomServer.SetMemberNameHostRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                Member target = room == null ? null : room.members.get(request.getTargetId());
                if (target != null) {
                    target.account = target.account.toBuilder().setNickname(request.getTargetNickname()).build();
                    toMember(room, target.account.getId(), Command.CMD_Room_NotifyMyAccount,
                            myAccount(Account.newBuilder().setNickname(request.getTargetNickname())));
                }
                return;
            }
            case CMD_Room_HostKickout: {
                RoomServer.HostKickoutRequest request = RoomServer.HostKickoutRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                Member target = room == null ? null : room.members.get(request.getTargetId());
                if (target != null) {
                    toMember(room, target.account.getId(), Command.CMD_Room_NotifyKickout,
                            RoomServer.KickoutNotify.newBuilder().setAccountId(request.getTargetId())
                                    .setRoomId(request.getRoomId()).build());
                    leave(room, target);
                }
                return;
            }
            case CMD_Room_HandUp: {
                RoomServer.HandUpRequest request = RoomServer.HandUpRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                if (room != null) {
                    toMember(room, request.getTargetId(), Command.CMD_Room_NotifyHandUp,
                            RoomServer.HandUpNotify.newBuilder().setAccountId(request.getAccountId())
                                    .setTargetId(request.getTargetId()).setHus(request.getHus())
                                    .setResult(request.getResult()).setRoomId(request.getRoomId()).build());
                }
                return;
            }
            case CMD_Room_SetRoomMoveHost: {
                RoomServer.SetRoomMoveHostRequest request = RoomServer.SetRoomMoveHostRequest.parseFrom(data);
                handOverHost(room(request.getRoomId(), request.getSourceId()), Command.CMD_Room_NotifyRoomMoveHost,
                        RoomServer.RoomMoveHostNotify.newBuilder().setRoomId(request.getRoomId())
                                .setSourceId(request.getSourceId()).setTargetId(request.getTargetId()).build(),
                        request.getTargetId(), request.getSourceId());
                return;
            }
            case CMD_Room_SetRoomUnionHost: {
                RoomServer.SetRoomUnionHostRequest request = RoomServer.SetRoomUnionHostRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getSourceId());
                if (room != null) {
                    toAll(room, Command.CMD_Room_NotifyRoomUnionHost, RoomServer.RoomUnionHostNotify.newBuilder()
                            .setRoomId(request.getRoomId()).setSourceId(request.getSourceId())
                            .setTargetId(request.getTargetId()).setState(request.getState()).build());
                }
                return;
            }
            case CMD_Room_SetRoomRecoveryHost: {
                RoomServer.SetRoomRecoveryHostRequest request = RoomServer.SetRoomRecoveryHostRequest.parseFrom(data);
                handOverHost(room(request.getRoomId(), request.getAccountId()), Command.CMD_Room_NotifyRoomRecoveryHost,
                        RoomServer.RoomRecoveryHostNotify.newBuilder().setRoomId(request.getRoomId())
                                .setAccountId(request.getAccountId()).setTargetId(request.getTargetId()).build(),
                        request.getAccountId(), request.getTargetId());
                return;
            }
            case CMD_Room_GetAccountStatus: {
                RoomServer.GetRoomAccountStatusRequest request = RoomServer.GetRoomAccountStatusRequest.parseFrom(data);
                Room room = room(request.getRoomId(), request.getAccountId());
                if (room != null) {
                    toMember(room, request.getAccountId(), Command.CMD_Room_NotifyMyAccount,
                            myAccount(room.members.get(request.getAccountId()).account.toBuilder()));
                }
                return;
            }
            default:
        }
    }

    /**
     * Changes the room of a member's request and tells every member.
     */
    private void changeRoom(String roomId, String memberId, Consumer<Room> change) {
        Room room = room(roomId, memberId);
        if (room != null) {
            change.accept(room);
            toAll(room, Command.CMD_Room_NotifyRoom, RoomServer.RoomNotify.newBuilder().setRoom(room.room).build());
        }
    }

    /**
     * Drops the members that have sent nothing for the timeout.
     */
    synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Room room : new ArrayList<>(rooms.values())) {
            for (Member member : new ArrayList<>(room.members.values())) {
                if (now - member.seen > timeoutMillis) {
                    leave(room, member);
                }
            }
        }
    }

    /**
     * @return the room, if the member is in it
     */
    private Room room(String roomId, String memberId) {
        Room room = rooms.get(roomId);
        return room != null && room.members.containsKey(memberId) ? room : null;
    }

    /**
     * Marks the member as heard from now, at the peer it was heard from.
     */
    private Member seen(Room room, String memberId, Peer peer) {
        Member member = room.members.computeIfAbsent(memberId, id -> new Member());
        member.peer = peer;
        member.seen = System.currentTimeMillis();
        return member;
    }

    private void leave(Room room, Member member) {
        room.members.remove(member.account.getId());
        toAll(room, Command.CMD_Room_NotifyExit, RoomServer.ExitNotify.newBuilder().setAccount(member.account).build());
        if (room.members.isEmpty()) {
            rooms.remove(room.room.getId());
        }
    }

    /**
     * The target is told to set its devices; the others learn what the host did.
     */
    private void hostCtrl(Room room, String hostId, String targetId, DeviceState video, DeviceState audio) {
        if (!room.members.containsKey(targetId)) {
            return;
        }
        toMember(room, targetId, Command.CMD_Room_NotifyMyAccount,
                myAccount(Account.newBuilder().setVideoState(video).setAudioState(audio)));
        toOthers(room, targetId, Command.CMD_Room_NotifyHostCtrlStream, RoomServer.HostCtrlStreamNotify.newBuilder()
                .setAccountId(hostId).setTargetId(targetId).setRoomId(room.room.getId())
                .setVideoState(video).setAudioState(audio).build());
    }

    /**
     * Tells every member, and gives one member the host's role and the other a member's.
     */
    private void handOverHost(Room room, Command command, MessageLite notice, String hostId, String memberId) {
        if (room != null) {
            toAll(room, command, notice);
            setRole(room, hostId, ConferenceRole.CR_Host);
            setRole(room, memberId, ConferenceRole.CR_Member);
        }
    }

    private void setRole(Room room, String memberId, ConferenceRole role) {
        Member member = room.members.get(memberId);
        if (member != null) {
            member.account = member.account.toBuilder().setRole(role).build();
            toMember(room, memberId, Command.CMD_Room_NotifyMyAccount, myAccount(Account.newBuilder().setRole(role)));
        }
    }

    /**
     * Adds or replaces the stream with the same id, or removes it.
     */
    private static Account withStream(Account account, Operation operation, Stream stream) {
        Account.Builder builder = account.toBuilder().clearStreams();
        for (Stream kept : account.getStreamsList()) {
            if (kept.getId() != stream.getId()) {
                builder.addStreams(kept);
            }
        }
        if (operation != Operation.Operation_Remove) {
            builder.addStreams(stream);
        }
        return builder.build();
    }

    private static RoomServer.MyAccountNotify myAccount(Account.Builder account) {
        return RoomServer.MyAccountNotify.newBuilder().setAccount(account).build();
    }

    private void toAll(Room room, Command command, MessageLite body) {
        toOthers(room, null, command, body);
    }

    private void toOthers(Room room, String exceptId, Command command, MessageLite body) {
        for (Member member : room.members.values()) {
            if (!member.account.getId().equals(exceptId)) {
                member.peer.send(new Packet(command, body.toByteArray()));
            }
        }
    }

    /**
     * To the target member, or with no target to every member but the sender.
     */
    private void toTarget(Room room, String fromId, String targetId, Command command, MessageLite body) {
        if (targetId.isEmpty()) {
            toOthers(room, fromId, command, body);
        } else {
            toMember(room, targetId, command, body);
        }
    }

    private void toMember(Room room, String memberId, Command command, MessageLite body) {
        Member member = room.members.get(memberId);
        if (member != null) {
            member.peer.send(new Packet(command, body.toByteArray()));
        }
    }
}
