package backend;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.pellalio.vcs.Models;
import com.pellalio.vcs.Models.Command;
import com.pellalio.vcs.Models.ImBody;
import com.pellalio.vcs.Models.ImDstType;
import com.pellalio.vcs.Models.Result;
import com.pellalio.vcs.Packet;
import com.pellalio.vcs.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The register service: presence by heartbeat, invitations and their answers, calls, the waiting
 * room and instant messages. A client is known by the token at the end of its topic once it has
 * sent a heartbeat; what comes under another token is ignored.
 */
class RegisterService {

    private final Store store;
    /** Sends a packet to the client with this token. */
    private final BiConsumer<String, Packet> out;
    private final Map<String, String> accountOfToken = new HashMap<>();
    private final Map<String, String> tokenOfAccount = new HashMap<>();
    /** Room number to the accounts of the call placed in it, the caller first. */
    private final Map<String, List<String>> calls = new HashMap<>();

    RegisterService(Store store, BiConsumer<String, Packet> out) {
        this.store = store;
        this.out = out;
    }

    synchronized void onPacket(String token, Packet packet) throws InvalidProtocolBufferException {
        Command command = packet.getCommand();
        if (command == Command.CMD_REG_HEARTBEAT) {
            String accountId = Register.RegHeartbeatRequest.parseFrom(packet.getData()).getAccountId();
            accountOfToken.put(token, accountId);
            tokenOfAccount.put(accountId, token);
            return;
        }
        String from = accountOfToken.get(token);
        if (from == null || command == null) {
            return;
        }
        switch (command) {
            case CMD_REG_INVITE: {
                Register.InviteRequest request = Register.InviteRequest.parseFrom(packet.getData());
                calls.put(request.getRoomNo(), new ArrayList<>(List.of(from, request.getTargetId())));
                invite(from, request.getTargetId(), request.getRoomNo());
                break;
            }
            case CMD_REG_INVITE_CONFIRM: {
                Register.InviteConfirm confirm = Register.InviteConfirm.parseFrom(packet.getData());
                send(confirm.getInitiatorId(), Command.CMD_REG_INVITE_CONFIRM_NOTIFICATION, confirm);
                break;
            }
            case CMD_REG_Call: {
                Register.Call call = Register.Call.parseFrom(packet.getData());
                List<String> accounts = new ArrayList<>(List.of(from));
                for (Register.WaitingAccount account : call.getAccountsList()) {
                    accounts.add(account.getId());
                    invite(from, account.getId(), call.getRoomNo());
                }
                calls.put(call.getRoomNo(), accounts);
                break;
            }
            case CMD_REG_CallCancel: {
                Register.CallCancel cancel = Register.CallCancel.parseFrom(packet.getData());
                List<String> accounts = calls.getOrDefault(cancel.getRoomNo(), new ArrayList<>());
                for (String target : cancel.getTargetIdList()) {
                    accounts.remove(target);
                    send(target, Command.CMD_REG_INVITE_CONFIRM_NOTIFICATION, Register.InviteConfirm.newBuilder()
                            .setInitiatorId(target).setReceiverId(from).setRoomNo(cancel.getRoomNo())
                            .setResponse(Models.InviteResponse.IR_Rejected).build());
                }
                break;
            }
            case CMD_REG_Waiting:
                waiting(from, Register.WaitingRoom.parseFrom(packet.getData()).getAccount());
                break;
            case CMD_REG_Chat:
                chat(from, token, Register.RegChatRequest.parseFrom(packet.getData()).getImBody());
                break;
            default:
                break;
        }
    }

    private void invite(String from, String targetId, String roomNo) {
        Store.Account inviter = store.account(from);
        Register.InviteNotification.Builder notification = Register.InviteNotification.newBuilder()
                .setAccountId(from).setTargetId(targetId).setRoomNo(roomNo);
        if (inviter != null) {
            notification.setAccountName(inviter.name).setAccountPortrait(inviter.avatar);
        }
        send(targetId, Command.CMD_REG_INVITE_NOTIFICATION, notification.build());
    }

    /**
     * The caller hears of each change in its call's waiting room; the other accounts of the call
     * hear it as a broadcast. The sender hears nothing back.
     */
    private void waiting(String from, Register.WaitingAccount account) {
        List<String> accounts = calls.getOrDefault(account.getRoomNo(), List.of());
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).equals(from)) {
                continue;
            }
            if (i == 0) {
                send(accounts.get(i), Command.CMD_REG_WaitingUpdate,
                        Register.WaitingRoomUpdate.newBuilder().setAccount(account).build());
            } else {
                send(accounts.get(i), Command.CMD_REG_WaitingBroadcast,
                        Register.WaitingRoomBroadcast.newBuilder().setAccount(account).build());
            }
        }
    }

    /**
     * Stores the message, notifies the target account or every member of the target group but the
     * sender, then answers the sender, so that its answer comes after any notice of its own.
     */
    private void chat(String from, String token, ImBody body) {
        ImBody stored = store.addMessage(body);
        Register.RegChatNotify notify = Register.RegChatNotify.newBuilder().setImBody(stored).build();
        if (stored.getDstType() == ImDstType.IDT_Group) {
            Store.Group group = store.group(stored.getDstId());
            for (String member : group == null ? List.<String>of() : group.members) {
                if (!member.equals(from)) {
                    send(member, Command.CMD_REG_Chat_Notify, notify);
                }
            }
        } else {
            send(stored.getDstId(), Command.CMD_REG_Chat_Notify, notify);
        }
        Register.RegChatResponse response = Register.RegChatResponse.newBuilder().setId(stored.getId())
                .setResult(Result.RESULT_OK).setCreatedAt(stored.getCreatedAt()).build();
        out.accept(token, new Packet(Command.CMD_REG_Chat_Rsp, response.toByteArray()));
    }

    /**
     * Reaches an account under the token of its last heartbeat; an account that sent none is not
     * reached.
     */
    private void send(String accountId, Command command, MessageLite body) {
        String token = tokenOfAccount.get(accountId);
        if (token != null) {
            out.accept(token, new Packet(command, body.toByteArray()));
        }
    }
}
