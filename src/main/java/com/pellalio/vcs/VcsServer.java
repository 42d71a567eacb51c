/*
 * Process-wide client for the registration service. start records the account and token, sets up
 * MessageManager's MQTT link, and spawns a worker that sends a heartbeat about every 30 seconds
 * while active is true. Outgoing requests (invite, invite reply, call, call cancel, waiting-room
 * status) are protobuf messages wrapped in a Packet with a command and published through
 * MessageManager. Incoming packets reach onPacket through the invite callback, are decoded by
 * command and handed to the VcsMsgListener. stop clears the session and the listener; setUserInfo
 * must come before the room-status overload that reads name, nickname and portrait.
 */
package com.pellalio.vcs;

import android.app.Application;
import android.os.SystemClock;

import com.pellalio.vcs.impl.MqttConnectActionImpl;
import com.pellalio.vcs.impl.MqttRegisterConnectStatusImpl;
import com.pellalio.vcs.util.MessageManager;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/**
 * 视频通信服务
 */
public class VcsServer {

    /**
     * Both modes go through the same MessageManager calls. Any other value makes start skip the
     * MQTT setup and makes every send method skip publishing.
     */
    public static final int MESSAGE_MODE_UDP = 0;
    public static final int MESSAGE_MODE_MQTT = 1;

    /**
     * Volatile so that the double-checked locking in getInstance does not publish a partly
     * constructed object to another thread.
     */
    private static volatile VcsServer instance;

    //注册中心心跳间隔（秒）
    public static final int HEARTBEAT_GAP = 30;
    /**
     * Seconds counted since the last timed heartbeat. Starting at 10 means the first one goes out
     * after about 20 seconds: 10 plus 20 one-second sleeps reaches 30. stop does not reset it, so
     * a later start continues the count.
     */
    private int sec = 10;
    /**
     * Sent with heartbeats and most requests; stop sets it to an empty string, not null.
     */
    private String token;

    /**
     * Defaults to MQTT; only the deprecated init overload changes it.
     */
    public int messageMode = MESSAGE_MODE_MQTT;
    /**
     * Volatile so the heartbeat thread sees the write made by stop and leaves its loop after its
     * current one-second sleep.
     */
    volatile boolean active;
    /**
     * Holds the server port given to start; stop sets it to 0.
     */
    private int meetingPort;
    /**
     * start spawns it while none is alive, so a start after stop begins a new one.
     */
    Thread heartbeatWorker;
    private Application application;
    /**
     * Set by both setUserInfo and start, and the later call wins. It is used as the sender or
     * receiver id in most requests, and stop empties it.
     */
    private String accountId;
    /**
     * name, nickname and portrait come only from setUserInfo and are kept across stop; only
     * accountStatusUpdate(roomNo, status) reads them.
     */
    private String name;
    private String nickname;
    private String portrait;

    private VcsServer() {

    }

    /**
     * The unsynchronized first check keeps later calls lock-free. The second check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static VcsServer getInstance() {
        if (instance == null) {
            synchronized (VcsServer.class) {
                if (instance == null) {
                    instance = new VcsServer();
                }
            }
        }
        return instance;
    }

    /**
     * Receives decoded notifications from onPacket; while it is null, incoming packets are ignored
     * without being parsed. stop clears it.
     */
    private VcsMsgListener vcsMsgListener;

    public String getToken() {
        return token;
    }

    /**
     * 是否打印mqtt日志
     *
     * @param enable
     */
    public void enableMqttLog(boolean enable) {
        MessageManager.getInstance().enableLog(enable);
    }

    public void setVcsMsgListener(VcsMsgListener vcsMsgListener) {
        this.vcsMsgListener = vcsMsgListener;
    }

    /**
     * Unlike the one-argument init, this also overwrites messageMode, which start and every send
     * method check.
     */
    @Deprecated
    public void init(Application application, int messageMode) {
        this.application = application;
        this.messageMode = messageMode;
        MessageManager.getInstance().init(application);
    }

    /**
     * Hands the Application to MessageManager and leaves messageMode unchanged: MQTT unless the
     * deprecated overload set it.
     */
    public void init(Application application) {
        this.application = application;
        MessageManager.getInstance().init(application);
    }

    public void setConnectStatusListener(MqttRegisterConnectStatusImpl registerConnectStatus) {
        MessageManager.getInstance().setMqttRegisterConnectListener(registerConnectStatus);
    }

    /**
     * 是否连接上服务器
     *
     * @return
     */
    public boolean isConnectMeetingServer() {
        // Reports MessageManager's connection state only; it does not look at active.
        return MessageManager.getInstance().isConnect();
    }

    /**
     * Stores the profile locally for accountStatusUpdate(roomNo, status) and forwards it to
     * MessageManager; a later start replaces accountId.
     */
    public void setUserInfo(String accountId,
                            String name,
                            String nickname,
                            String portrait) {
        this.accountId = accountId;
        this.name = name;
        this.nickname = nickname;
        this.portrait = portrait;
        MessageManager.getInstance().setUserInfo(accountId, name, nickname, portrait);
    }

    /**
     * @param accountId    账户id
     * @param token        云端服务token
     * @param serverAddr
     * @param serverPort   端口
     * @param clientPrefix
     */
    public void start(String accountId,
                      String token,
                      int serverPort,
                      String serverAddr,
                      String clientPrefix) {
        // The session is stored before connecting because the heartbeat and the invite callbacks
        // registered below read accountId and token.
        this.accountId = accountId;
        this.meetingPort = serverPort;
        this.token = token;
        // active must be true before the worker starts; otherwise its while loop would exit at
        // once.
        active = true;
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {

            // Passes null for the connect action; the six-argument overload supplies one.
            MessageManager.getInstance().initMqtt(serverAddr, serverPort, token, clientPrefix, null);

            // A heartbeat goes out as soon as the invite subscription succeeds, without waiting
            // for the timer and without resetting sec.
            MessageManager.getInstance().setSubscribeInviteSuc(() -> {
                heartbeat();
            });
            // Every invite-channel packet is decoded in onPacket. A malformed payload is printed
            // and dropped here rather than thrown back into MessageManager.
            MessageManager.getInstance().setInviteCallback(d -> {
                try {
                    onPacket(d);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            });

        }

        //心跳保活
        if (heartbeatWorker == null || !heartbeatWorker.isAlive()) {
            // Only one heartbeat thread runs; a second start reuses it while it is alive.
            heartbeatWorker = new Thread(heartbeatRunner);
            heartbeatWorker.start();
        }
    }

    /**
     * Same as the five-argument start, except that the given connectAction is passed to initMqtt.
     */
    public void start(String accountId,
                      String token,
                      int serverPort,
                      String serverAddr,
                      String clientPrefix,
                      MqttConnectActionImpl connectAction) {
        this.accountId = accountId;
        this.meetingPort = serverPort;
        this.token = token;
        active = true;
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().initMqtt(serverAddr, serverPort, token, clientPrefix, connectAction);
            MessageManager.getInstance().setSubscribeInviteSuc(() -> {
                heartbeat();
            });
            MessageManager.getInstance().setInviteCallback(d -> {
                try {
                    onPacket(d);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            });

        }

        //心跳保活
        if (heartbeatWorker == null || !heartbeatWorker.isAlive()) {
            heartbeatWorker = new Thread(heartbeatRunner);
            heartbeatWorker.start();
        }
    }

    /**
     * Clears active first, so the heartbeat loop ends after its current sleep, then closes
     * MessageManager. accountId and token become empty strings, so a send method called after stop
     * builds a request with empty credentials.
     */
    public void stop() {
        active = false;
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().close();
        }
        this.accountId = "";
        this.token = "";
        this.meetingPort = 0;
        this.vcsMsgListener = null;
    }

    /**
     * Polls once a second instead of sleeping the full gap, so a stop is noticed within about a
     * second. When sec reaches HEARTBEAT_GAP, a heartbeat is sent and sec restarts at 0, which
     * gives about 30 one-second sleeps between timed heartbeats. The catch keeps the thread alive
     * if one send throws.
     */
    private Runnable heartbeatRunner = new Runnable() {

        @Override
        public void run() {
            while (active) {
                if (sec >= HEARTBEAT_GAP) {
                    try {
                        heartbeat();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sec = 0;
                }
                SystemClock.sleep(1000);
                sec += 1;
            }

        }

    };

    /**
     * Builds a RegHeartbeatRequest from the current accountId and token and publishes it through
     * the separate register-heartbeat call, not publishMessage. Protobuf setters reject null, so
     * running this before accountId and token are set throws NullPointerException. The timed loop
     * catches that exception, but the subscribe-success lambda has no catch of its own.
     */
    private void heartbeat() {
        Register.RegHeartbeatRequest.Builder builder = Register.RegHeartbeatRequest.newBuilder();
        builder.setAccountId(accountId);
        builder.setToken(token);
        Packet packet = new Packet(Models.Command.CMD_REG_HEARTBEAT, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishRegisterHeartMessage(packet.toBytesArray());
        }
    }

    /**
     * Only five notification commands reach the listener; replies to this client's own requests
     * and unknown commands fall through untouched. A null command is dropped first, because
     * switching on a null enum throws NullPointerException. Payloads are parsed only when a
     * listener is set, so with none, nothing is decoded.
     */
    private void onPacket(Packet packet) throws InvalidProtocolBufferException {
        if (packet.getCommand() == null) {
            return;
        }
        switch (packet.getCommand()) {
            case CMD_REG_HEARTBEAT:
                break;
            case CMD_REG_INVITE:
                break;
            case CMD_REG_INVITE_NOTIFICATION:
                if (vcsMsgListener != null) {
                    // parseFrom throws InvalidProtocolBufferException on a malformed payload, and
                    // that exception propagates to the catch in the invite callback set up by
                    // start.
                    Register.InviteNotification inviteNotification = Register.InviteNotification.parseFrom(packet.getData());
                    vcsMsgListener.inviteNotification(
                            inviteNotification.getAccountId(),
                            inviteNotification.getAccountPortrait(),
                            inviteNotification.getAccountName(),
                            inviteNotification.getTargetId(),
                            inviteNotification.getRoomNo(),
                            inviteNotification.getRoomName(),
                            inviteNotification.getRoomPwd());
                }
                break;
            case CMD_REG_INVITE_CONFIRM:
                break;
            case CMD_REG_INVITE_CONFIRM_NOTIFICATION:
                if (vcsMsgListener != null) {
                    // The listener gets the room, the responding account and the response, but not
                    // the initiatorId carried in the same message.
                    Register.InviteConfirm inviteConfirm = Register.InviteConfirm.parseFrom(packet.getData());
                    vcsMsgListener.inviteConfirmNotification(
                            inviteConfirm.getRoomNo(),
                            inviteConfirm.getReceiverId(),
                            inviteConfirm.getResponse());
                }
                break;
            case CMD_REG_Call:
                break;
            case CMD_REG_Waiting:
                break;
            case CMD_REG_WaitingUpdate:
                if (vcsMsgListener != null) {
                    Register.WaitingRoomUpdate data = Register.WaitingRoomUpdate.parseFrom(packet.getData());
                    // waitingUpdate and waitingBroadcast each deliver a single WaitingAccount;
                    // they differ only in command and message type.
                    vcsMsgListener.waitingUpdate(data.getAccount());
                }
                break;
            case CMD_REG_WaitingBroadcast:
                if (vcsMsgListener != null) {
                    Register.WaitingRoomBroadcast data = Register.WaitingRoomBroadcast.parseFrom(packet.getData());
                    vcsMsgListener.waitingBroadcast(data.getAccount());
                }
                break;
            case CMD_REG_MEETING_BEGIN_NOTIFICATION:
                if (this.vcsMsgListener != null) {
                    Register.MeetingBeginNotify data = Register.MeetingBeginNotify.parseFrom(packet.getData());
                    // Passes the whole MeetingBeginNotify on instead of unpacking its fields.
                    vcsMsgListener.meetingBegin(data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 邀请
     *
     * @param roomNo      房间号
     * @param targetAccId 被邀请用户id
     */
    public void inviteAcc(String roomNo, String targetAccId) {
        // Sends CMD_REG_INVITE from the current account. onPacket ignores the matching
        // CMD_REG_INVITE reply, so nothing reaches the listener for the reply itself.
        Register.InviteRequest.Builder builder = Register.InviteRequest.newBuilder();
        builder.setAccountId(accountId);
        builder.setToken(token);
        builder.setRoomNo(roomNo);
        builder.setTargetId(targetAccId);
        Packet packet = new Packet(Models.Command.CMD_REG_INVITE, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    /**
     * 邀请接口回复
     *
     * @param initiatorId    邀请者
     * @param roomNo         房间号
     * @param inviteResponse 邀请回复（加入或拒绝）
     */
    public void inviteConfirm(String initiatorId,
                              String roomNo,
                              Models.InviteResponse inviteResponse) {
        // The current accountId goes in as receiverId, and no token is attached, unlike the
        // heartbeat and the other requests.
        Register.InviteConfirm.Builder builder = Register.InviteConfirm.newBuilder();
        builder.setInitiatorId(initiatorId);
        builder.setReceiverId(accountId);
        builder.setRoomNo(roomNo);
        builder.setResponse(inviteResponse);
        Packet packet = new Packet(Models.Command.CMD_REG_INVITE_CONFIRM, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    /**
     * 发起音视频呼叫
     *
     * @param roomNo         房间号
     * @param reStart 是否重新呼叫
     */
    public void call(
            String roomNo,
            boolean reStart,
            Register.WaitingAccount account) {
        // Wraps one WaitingAccount in the repeated accounts field, and sends reStart as the
        // restart flag; the list overload sends several accounts in one Call.
        Register.Call.Builder builder = Register.Call.newBuilder();
        builder.setAccountId(accountId);
        builder.setRoomNo(roomNo);
        builder.setToken(token);
        builder.addAccounts(account);
        builder.setRestart(reStart);
        Packet packet = new Packet(Models.Command.CMD_REG_Call, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    public void call(
            String roomNo,
            boolean reStart,
            List<Register.WaitingAccount> account) {
        Register.Call.Builder builder = Register.Call.newBuilder();
        builder.setAccountId(accountId);
        builder.setRoomNo(roomNo);
        builder.setToken(token);
        // A null element in the list makes the protobuf builder throw NullPointerException; an
        // empty list still sends a Call, with no accounts.
        builder.addAllAccounts(account);
        builder.setRestart(reStart);
        Packet packet = new Packet(Models.Command.CMD_REG_Call, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    public void callCancel(String roomNo, String accId) {
        // Cancels the call for one target; targetId is a repeated field, so the list overload
        // cancels several targets with the same command.
        Register.CallCancel.Builder builder = Register.CallCancel.newBuilder();
        builder.setAccountId(accountId);
        builder.setRoomNo(roomNo);
        builder.setToken(token);
        builder.addTargetId(accId);
        Packet packet = new Packet(Models.Command.CMD_REG_CallCancel, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    public void callCancel(String roomNo, List<String> accId) {
        Register.CallCancel.Builder builder = Register.CallCancel.newBuilder();
        builder.setAccountId(accountId);
        builder.setRoomNo(roomNo);
        builder.setToken(token);
        builder.addAllTargetId(accId);
        Packet packet = new Packet(Models.Command.CMD_REG_CallCancel, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    /**
     * 等待间状态更新
     *
     * @param info 更新的账户信息
     */
    public void accountStatusUpdate(Register.WaitingAccount info) {
        // Publishes the caller-built WaitingAccount as it is and attaches only the token;
        // accountId is not added, so the id sent is whatever info carries.
        Register.WaitingRoom.Builder builder = Register.WaitingRoom.newBuilder();
        builder.setAccount(info);
        builder.setToken(token);
        Packet packet = new Packet(Models.Command.CMD_REG_Waiting, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    public void accountStatusUpdate(String roomNo, Register.InviteStatus status) {
        Register.WaitingRoom.Builder builder = Register.WaitingRoom.newBuilder();
        // Builds the WaitingAccount from accountId plus the profile stored by setUserInfo. If
        // name, nickname or portrait is still null, the protobuf setter throws
        // NullPointerException.
        Register.WaitingAccount exAccount = Register.WaitingAccount.newBuilder().setId(accountId)
                .setName(name).setNickname(nickname).setPortrait(portrait)
                .setStatus(status).setRoomNo(roomNo).build();
        builder.setAccount(exAccount);
        builder.setToken(token);
        Packet packet = new Packet(Models.Command.CMD_REG_Waiting, builder.build().toByteArray());
        if (messageMode == MESSAGE_MODE_UDP
                || messageMode == MESSAGE_MODE_MQTT) {
            MessageManager.getInstance().publishMessage(packet.toBytesArray());
        }
    }

    /**
     * Implemented by the app and set through setVcsMsgListener; onPacket calls one method per
     * decoded notification command and passes protobuf values as parsed.
     */
    public interface VcsMsgListener {

        /**
         * 邀请通知
         *
         * @param accountId
         * @param accountPortrait
         * @param accountName
         * @param targetId
         * @param roomNo          房间号
         * @param roomName        房间名称
         * @param roomPwd         房间密码
         */
        void inviteNotification(String accountId,
                                String accountPortrait,
                                String accountName,
                                String targetId,
                                String roomNo,
                                String roomName,
                                String roomPwd);

        /**
         * 邀请接口回复
         *
         * @param roomNo         房间号
         * @param receiverId     被邀请回复的账户id
         * @param inviteResponse 回复类型
         */
        void inviteConfirmNotification(
                String roomNo,
                String receiverId,
                Models.InviteResponse inviteResponse);

        /**
         * Called for CMD_REG_WaitingUpdate with the updated waiting-room account.
         */
        void waitingUpdate(Register.WaitingAccount account);

        /**
         * Called for CMD_REG_WaitingBroadcast with the broadcast account.
         */
        void waitingBroadcast(Register.WaitingAccount account);


        /**
         * Called for CMD_REG_MEETING_BEGIN_NOTIFICATION with the whole decoded message.
         */
        void meetingBegin(Register.MeetingBeginNotify event);

    }

}
