/*
 * Keeps one process-wide MQTT client that connects to a broker, listens on a per-token invite
 * topic and an optional control topic, and publishes chat and heartbeat packets to a registration
 * topic. init supplies the Application context, and initMqtt then builds the topic names, creates
 * the client, installs the callback and starts an asynchronous connect. Once connected,
 * connectComplete subscribes to the topics, and subscribeListener reports the invite subscription
 * result to the one-shot connect listener. Incoming payloads become Packets that go to the invite
 * or control callback by topic, and onPacket then decodes them by command for the chat listeners.
 * The send methods wrap an ImBody built from setUserInfo data and the token into a CMD_REG_Chat
 * packet, and close tears the client down and drops most callbacks.
 */
package com.pellalio.vcs.util;

import android.app.Application;
import android.util.Log;

import com.pellalio.vcs.Models;
import com.pellalio.vcs.Models.ImBody;
import com.pellalio.vcs.Models.ImDstType;
import com.pellalio.vcs.Models.MessageType;
import com.pellalio.vcs.Packet;
import com.pellalio.vcs.Register;
import com.pellalio.vcs.impl.MqttConnectActionImpl;
import com.pellalio.vcs.impl.MqttConnectStatusImpl;
import com.pellalio.vcs.impl.MqttRegisterConnectStatusImpl;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MessageManager {

    /**
     * Volatile so that, under the double-checked creation in getInstance, another thread never
     * sees a reference to a manager whose construction has not finished.
     */
    private static volatile MessageManager instance;

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating a manager.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way in. All fields below live in this one object and
     * carry over across initMqtt and close cycles.
     */
    private MessageManager() {

    }

    private static final String TAG = "MqttUtil";
    MqttAndroidClient mqttClient;
    Application context;
    /**
     * Receive topic for invite-server packets, "vcs/" followed by the token. Also used to
     * recognise the invite subscription and the invite messages.
     */
    public String inviteRecvTopic;
    /**
     * Publish target for chat, invite and heartbeat packets, "vcs/reg/" + serverId + "/" + token.
     */
    String inviteSendRegTopic;
    /**
     * An empty string means no control topic, and connectComplete and the subscribe paths skip or
     * ignore it. initMqtt resets it to empty, so a value set with setCtrlInfo before initMqtt is
     * lost.
     */
    String ctrlRecvTopic = "";
    String ctrlSendTopic = "";
    /**
     * Receives the single outcome of an initMqtt call. Every path that reports to it sets it to
     * null afterwards, so it hears at most one onSuccess or onFailure per connect attempt.
     */
    MqttConnectActionImpl outConnectListener;

    MqttConnectStatusImpl mqttConnectStatus;

    MqttRegisterConnectStatusImpl mqttRegisterConnectListener;
    /**
     * Serves as the MQTT client id, as part of both topic names, and as the token copied into
     * every RegChatRequest.
     */
    String token;
    boolean log = false;
    /**
     * QoS 0, MQTT at-most-once, used for every subscribe and publish made here.
     */
    int qos = 0;
    MessageArrivedListener globalMessageCallback;
    MsgResCallback msgResCallback;
    MsgRevokeCallback msgRevokeCallback;
    InviteCallback inviteCallback;
    /**
     * Each listener here receives every chat notification after globalMessageCallback. Adding the
     * same listener twice makes it fire twice, and remove drops only the first occurrence.
     */
    List<MessageArrivedListener> messageCallbacks = new ArrayList<>();
    CtrlCallback ctrlCallback;

    private String accountId;
    private String name, nickname, portrait;

    //heartBeat
    private int heartBeatErrorTimes = 0;

    /**
     * Only stores the Application that initMqtt passes to MqttAndroidClient. No connection is made
     * here.
     */
    public void init(Application context) {
        this.context = context;

        if (log) Log.e(TAG, "mqttClient init");
    }

    public void enableLog(boolean enable) {
        log = enable;
    }

    private void log(String s) {
        if (log) Log.e(TAG, s);
    }

    /**
     * These values are copied into every outgoing ImBody by the send methods. Set them before
     * sending, since generated protobuf setters throw NullPointerException on null.
     */
    public void setUserInfo(String accountId, String name, String nickname, String portrait) {
        this.accountId = accountId;
        this.name = name;
        this.nickname = nickname;
        this.portrait = portrait;
    }

    /**
     * Only stores the topics; ctrlRecvTopic is subscribed at the next connectComplete or by
     * subscribeCtrlTopic.
     */
    public void setCtrlInfo(String sendTopic, String recvTopic) {
        this.ctrlSendTopic = sendTopic;
        this.ctrlRecvTopic = recvTopic;
    }

    /**
     * Turns on automatic reconnect and keeps the broker session (cleanSession false) so
     * subscriptions for this client id survive reconnects. It also sets a 60 second connect
     * timeout and a 10 second keep-alive ping interval.
     */
    private MqttConnectOptions generateConnectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();

        options.setAutomaticReconnect(true);

        options.setCleanSession(false); //true:不支持不可靠的重连 false:支持可靠的重连
        // 连接超时时间
        options.setConnectionTimeout(60);
        options.setKeepAliveInterval(10);
        return options;
    }

    public void initMqtt(String mqttAdd, int port, String token, String serverId, MqttConnectActionImpl connectListener) {
        outConnectListener = connectListener;
        inviteSendRegTopic = "vcs/reg/" + serverId + "/" + token;
        inviteRecvTopic = "vcs/" + token;
        ctrlRecvTopic = "";
        log("sendTopic:" + inviteSendRegTopic + "   recvTopic:" + inviteRecvTopic);
        this.token = token;
        // MemoryPersistence keeps in-flight state only in memory. AUTO_ACK acknowledges each
        // message automatically once messageArrived returns.
        mqttClient = new MqttAndroidClient(context, "tcp://" + mqttAdd + ":" + port, token, new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);

        //回调函数
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                log("connectComplete:" + serverURI + "   reconnect:" + reconnect);
                // Runs on the first connect and on every automatic reconnect, so the subscriptions
                // are requested again each time.
                subscribeTopic(inviteRecvTopic);
                if (!ctrlRecvTopic.isEmpty()) {
                    subscribeTopic(ctrlRecvTopic);
                }

                if (mqttConnectStatus != null) {
                    mqttConnectStatus.connectComplete(reconnect, serverURI);
                }

                if (mqttRegisterConnectListener != null) {
                    mqttRegisterConnectListener.onConnectComplete(reconnect, serverURI);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {

                // Both status listeners are told of the loss. With automatic reconnect on, a later
                // success comes back through connectComplete with reconnect set to true.
                if (mqttConnectStatus != null) {
                    mqttConnectStatus.connectionLost(cause);
                }

                if (mqttRegisterConnectListener != null) {
                    mqttRegisterConnectListener.onConnectionLost(cause);
                }

                log("connectionLost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Payloads for which Packet.parse returns null are dropped with no log and no
                // callback.
                Packet packet = Packet.parse(message.getPayload());
                if (packet != null) {
                    log("messageArrived:   topic:" + topic + "\ncmd:" + packet.getCommand() + "\nresult:" + packet.getResult());
                    //邀请服务器 回调
                    if (topic.equals(inviteRecvTopic)) {
                        if (inviteCallback != null) inviteCallback.messageArrived(packet);
                    } else if (topic.equals(ctrlRecvTopic)) {
                        if (ctrlCallback != null) ctrlCallback.messageArrived(packet);
                    }

                    try {
                        onPacket(packet);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        //连接配置
        try {
            // Asynchronous: mConnectListener reports only the outcome of this first attempt, and
            // success continues through connectComplete.
            mqttClient.connect(generateConnectOptions(), null, mConnectListener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void setMqttRegisterConnectListener(MqttRegisterConnectStatusImpl listener) {
        mqttRegisterConnectListener = listener;
    }

    /**
     * Single slot: a new value replaces the old one. It is called before the listeners in
     * messageCallbacks.
     */
    public void setGlobalMessageCallback(MessageArrivedListener globalMessageCallback) {
        this.globalMessageCallback = globalMessageCallback;
    }

    public void setMsgResCallback(MsgResCallback msgResCallback) {
        this.msgResCallback = msgResCallback;
    }

    public void setMsgRevokeCallback(MsgRevokeCallback msgRevokeCallback) {
        this.msgRevokeCallback = msgRevokeCallback;
    }

    public void addMessageCallback(MessageArrivedListener messageCallback) {
        messageCallbacks.add(messageCallback);
    }

    public void removeMessageCallback(MessageArrivedListener messageCallback) {
        this.messageCallbacks.remove(messageCallback);
    }

    public void removeAllMessageCallback() {
        this.messageCallbacks.clear();
    }

    public void setInviteCallback(InviteCallback callback) {
        this.inviteCallback = callback;
    }

    public void setCtrlCallback(CtrlCallback ctrlCallback) {
        this.ctrlCallback = ctrlCallback;
    }

    public void setMqttConnectStatusCallback(MqttConnectStatusImpl callback) {
        this.mqttConnectStatus = callback;
    }

    /**
     * Subscribes whatever ctrlRecvTopic holds, for when setCtrlInfo is called after the connection
     * is already up. When offline, a non-empty topic is reported through
     * subscribeCtrlTopicFailure.
     */
    public void subscribeCtrlTopic() {
        subscribeTopic(ctrlRecvTopic);
    }

    /**
     * Fires each time the invite subscription succeeds, reconnects included, unlike
     * outConnectListener, which fires once.
     */
    SubscribeSuc subscribeInviteSuc;

    public void setSubscribeInviteSuc(SubscribeSuc subscribeInviteSuc) {
        this.subscribeInviteSuc = subscribeInviteSuc;
    }

    /**
     * A CMD_REG_Chat_Notify body is parsed as RegChatNotify and its ImBody is delivered.
     * CMD_REG_Chat_Rsp goes to msgResCallback as RegChatResponse, and CMD_Reg_Chat_Revoke_Notify
     * goes to msgRevokeCallback as RegChatRevokeNotify. Other commands are ignored here. Throws
     * when the data does not decode as the message its command names.
     */
    private void onPacket(Packet packet) throws InvalidProtocolBufferException {
        Models.Command command = packet.getCommand();
        if (command == Models.Command.CMD_REG_Chat_Notify) {
            Register.RegChatNotify msgNotify = Register.RegChatNotify.parseFrom(packet.getData());
            //派发消息
            if (globalMessageCallback != null) globalMessageCallback.messageArrived(msgNotify.getImBody());
            // Listeners must not add or remove listeners inside messageArrived, because this
            // for-each iterator would throw ConcurrentModificationException.
            for (MessageArrivedListener l : messageCallbacks) {
                l.messageArrived(msgNotify.getImBody());
            }

        } else if (command == Models.Command.CMD_REG_Chat_Rsp) {
            Register.RegChatResponse msgRessponse = Register.RegChatResponse.parseFrom(packet.getData());
            if (msgResCallback!=null)msgResCallback.msgRes(msgRessponse);
        } else if (command == Models.Command.CMD_Reg_Chat_Revoke_Notify){
            Register.RegChatRevokeNotify msgRevoke = Register.RegChatRevokeNotify.parseFrom(packet.getData());
            if (msgRevokeCallback !=null)msgRevokeCallback.msgRevoke(msgRevoke);
        }
    }


    /**
     * When offline, the failure goes to the matching listener by substring test, checking the
     * control topic first. With invite topic "vcs/t1" and control topic "vcs/t1/c", the topic
     * "vcs/t1/c" contains both and is reported as a control failure. An invite failure clears
     * outConnectListener after reporting.
     */
    public void subscribeTopic(String topic) {
        if (isConnect() && mqttClient != null) {
            try {
                mqttClient.subscribe(topic, qos, null, subscribeListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            if (!ctrlRecvTopic.isEmpty() && topic.contains(ctrlRecvTopic)) {
                if (mqttConnectStatus != null)
                    mqttConnectStatus.subscribeCtrlTopicFailure();
            } else if (topic.contains(inviteRecvTopic)) {
                if (outConnectListener != null) {
                    outConnectListener.onFailure("注册服务器话题订阅失败");
                    outConnectListener = null;
                }
            }

            log("subscribe: failure topic:" + topic);
        }
    }

    /**
     * Acts only while connected, and the result is only logged by unSubscribeListener.
     */
    public void unSubscribeTopic(String topic) {
        if (isConnect()) {
            try {
                mqttClient.unsubscribe(topic, null, unSubscribeListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            log("unsubscribe: failure topic:" + topic);
        }
    }

    /**
     * False before initMqtt and after close, because close sets mqttClient to null.
     */
    public boolean isConnect() {
        if (mqttClient == null) return false;
        return mqttClient.isConnected();
    }

//发布消息

    public void publishMessage(String msg) {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android. While
        // disconnected, the message is dropped and only logged.
        if (isConnect()) {
            MqttMessage message = new MqttMessage();
            message.setPayload(msg.getBytes());
            message.setQos(qos);
            try {
                mqttClient.publish(inviteSendRegTopic, message, null, publishInviteMsgListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            log("publishMessage failure:disconnect:连接断开");
        }
    }

    /**
     * Every send method goes through this overload. Because a disconnected publish is silently
     * dropped, those methods still return an ImBody even when nothing was sent.
     */
    public void publishMessage(byte[] byteArray) {
        if (isConnect()) {
            MqttMessage message = new MqttMessage();
            message.setPayload(byteArray);
            message.setQos(qos);
            try {
                mqttClient.publish(inviteSendRegTopic, message, null, publishInviteMsgListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            log("publishMessage failure:disconnect:连接断开");
        }
    }

    /**
     * Same topic and QoS as the chat publishes, but the result goes to
     * registerHeartActionListener, which counts consecutive failures.
     */
    public void publishRegisterHeartMessage(byte[] byteArray) {
        if (isConnect()) {
            MqttMessage message = new MqttMessage();
            message.setPayload(byteArray);
            message.setQos(qos);
            try {
                mqttClient.publish(inviteSendRegTopic, message, null, registerHeartActionListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            log("publishRegisterHeart onFailure:连接断开");
        }
    }

    /**
     * True only means the client accepted the publish without throwing. The delivery outcome
     * arrives later on callback.
     */
    public boolean publishMessage(byte[] byteArray, String topic, IMqttActionListener callback) {
        if (isConnect()) {
            MqttMessage message = new MqttMessage();
            message.setPayload(byteArray);
            message.setQos(qos);
            try {
                mqttClient.publish(topic, message, null, callback);
                return true;
            } catch (MqttException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            log("publishMessage failure:disconnect");
            return false;
        }
    }

    /**
     * Builds a text ImBody with a fresh random UUID id, the sender fields from setUserInfo and an
     * account destination. It wraps that in a RegChatRequest carrying the token, encodes it as a
     * CMD_REG_Chat Packet and publishes it. The returned ImBody comes from the same builder, so
     * its id equals the one sent.
     */
    public Models.ImBody sendMessage(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);
        imBody.setDstType(ImDstType.IDT_Account);
        imBody.setDstId(dstId);
        imBody.setType(MessageType.MT_Text);
        imBody.setMessage(message);

        // Passing the builder means the nested ImBody is built together with the request, so the
        // request and the returned copy hold identical fields.
        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Same as sendMessage except that the destination type is IDT_Group, so dstId names a group.
     */
    public Models.ImBody sendGroupMessage(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);

        imBody.setDstType(ImDstType.IDT_Group);

        imBody.setDstId(dstId);

        imBody.setType(MessageType.MT_Text);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Same as sendMessage with type MT_Picture. The message string is sent unchanged.
     */
    public Models.ImBody sendImage(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);
        imBody.setDstType(ImDstType.IDT_Account);
        imBody.setDstId(dstId);
        imBody.setType(MessageType.MT_Picture);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Group form of sendImage: IDT_Group destination, MT_Picture type.
     */
    public Models.ImBody sendGroupImage(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);

        imBody.setDstType(ImDstType.IDT_Group);

        imBody.setDstId(dstId);

        imBody.setType(MessageType.MT_Picture);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Same as sendMessage with type MT_Audio. The message string is sent unchanged.
     */
    public Models.ImBody sendAudio(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);
        imBody.setDstType(ImDstType.IDT_Account);
        imBody.setDstId(dstId);
        imBody.setType(MessageType.MT_Audio);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Group form of sendAudio: IDT_Group destination, MT_Audio type.
     */
    public Models.ImBody sendGroupAudio(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);

        imBody.setDstType(ImDstType.IDT_Group);

        imBody.setDstId(dstId);

        imBody.setType(MessageType.MT_Audio);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Same as sendMessage with type MT_Video. The message string is sent unchanged.
     */
    public Models.ImBody sendVideo(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);
        imBody.setDstType(ImDstType.IDT_Account);
        imBody.setDstId(dstId);
        imBody.setType(MessageType.MT_Video);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Group form of sendVideo: IDT_Group destination, MT_Video type.
     */
    public Models.ImBody sendGroupVideo(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);

        imBody.setDstType(ImDstType.IDT_Group);

        imBody.setDstId(dstId);

        imBody.setType(MessageType.MT_Video);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Same as sendMessage with type MT_File. The message string is sent unchanged.
     */
    public Models.ImBody sendFile(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);
        imBody.setDstType(ImDstType.IDT_Account);
        imBody.setDstId(dstId);
        imBody.setType(MessageType.MT_File);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Group form of sendFile: IDT_Group destination, MT_File type.
     */
    public Models.ImBody sendGroupFile(String dstId, String message) {
        Register.RegChatRequest.Builder msgRequest = Register.RegChatRequest.newBuilder();
        ImBody.Builder imBody = ImBody.newBuilder();
        imBody.setId(UUID.randomUUID().toString());
        imBody.setSrcId(accountId);
        imBody.setSrcName(name);
        imBody.setSrcNickname(nickname);
        imBody.setSrcPortrait(portrait);

        imBody.setDstType(ImDstType.IDT_Group);

        imBody.setDstId(dstId);

        imBody.setType(MessageType.MT_File);
        imBody.setMessage(message);

        msgRequest.setToken(token);
        msgRequest.setImBody(imBody);

        publishMessage(new Packet(Models.Command.CMD_REG_Chat, msgRequest.build().toByteArray()).toBytesArray());

        return imBody.build();
    }

    /**
     * Requests an invite unsubscribe and clears most callbacks. ctrlCallback and
     * mqttRegisterConnectListener are kept. Afterwards isConnect is false and every publish is
     * dropped until initMqtt runs again.
     */
    public void close() {
        unSubscribeTopic(inviteRecvTopic);
        mqttConnectStatus = null;
        outConnectListener = null;
        inviteCallback = null;
        globalMessageCallback = null;
        msgResCallback = null;
        msgRevokeCallback = null;
        messageCallbacks.clear();
        subscribeInviteSuc = null;
        if (mqttClient != null) {
            // The callback is removed first so the disconnect below delivers no connectionLost or
            // messageArrived into this manager.
            mqttClient.setCallback(null);
            mqttClient.close();
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // Releases the Android service binding and receivers that MqttAndroidClient
            // registered.
            mqttClient.unregisterResources();
            mqttClient = null;
        }

        if (log) Log.e(TAG, "mqttClient close");
    }

    /**
     * Counts consecutive heartbeat failures. Three failures report (false,1), (false,2) and
     * (false,3), and the next success resets the count and reports (true,0).
     */
    private final IMqttActionListener registerHeartActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            heartBeatErrorTimes = 0;
            log("publishRegisterHeart onSuccess topic:" + Arrays.toString(asyncActionToken.getTopics()));
            if (mqttRegisterConnectListener != null)
                mqttRegisterConnectListener.onHeartBeat(true, heartBeatErrorTimes);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (exception != null) {
                log("publishRegisterHeart onFailure:" + exception.getMessage());
            } else {
                log("publishRegisterHeart onFailure");
            }
            heartBeatErrorTimes++;
            if (mqttRegisterConnectListener != null)
                mqttRegisterConnectListener.onHeartBeat(false, heartBeatErrorTimes);
        }
    };


    /**
     * Handles only the connect started in initMqtt. Success is just logged, because
     * outConnectListener waits for the invite subscription.
     */
    private final IMqttActionListener mConnectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            log("connect successful");
        }

        /**
         * This method is invoked when an action fails.
         * If a client is disconnected while an action is in progress
         * onSuccess/onFailure will not be invoked.
         *
         * @param iMqttToken the token for the action that failed
         * @param throwable  the exception thrown representing the cause of the failure
         */
        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            log("connect failure");
            // Fallback text used when the failure carries no throwable or no message.
            String msg = "unknow error";
            if (throwable != null && throwable.getMessage() != null) {
                msg = throwable.getMessage();
            }
            if (outConnectListener != null) {
                outConnectListener.onFailure(msg);
                outConnectListener = null;
            }
        }
    };

    /**
     * Checks the first topic of the token by substring, testing the invite topic before the
     * control topic. The invite topic triggers subscribeInviteSuc and then outConnectListener
     * once, and the control topic triggers subscribeCtrlTopicSuccess. A token with no topics is
     * only logged.
     */
    private final IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            if (asyncActionToken.getTopics().length > 0) {
                if (asyncActionToken.getTopics()[0].contains(inviteRecvTopic)) {
                    if (subscribeInviteSuc != null) subscribeInviteSuc.onSubscribeSuc();
                    if (outConnectListener != null) {
                        outConnectListener.onSuccess();
                        outConnectListener = null;
                    }
                } else if (!ctrlRecvTopic.isEmpty() && asyncActionToken.getTopics()[0].contains(ctrlRecvTopic)) {
                    if (mqttConnectStatus != null)
                        mqttConnectStatus.subscribeCtrlTopicSuccess();
                }
            }

            log("subscribe successful:" + Arrays.toString(asyncActionToken.getTopics()));
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            log("subscribe failure");
            // Mirrors onSuccess: an invite failure ends the pending connect with onFailure, and a
            // control failure goes to subscribeCtrlTopicFailure.
            if (asyncActionToken.getTopics().length > 0) {
                if (asyncActionToken.getTopics()[0].contains(inviteRecvTopic)) {
                    if (outConnectListener != null) {
                        outConnectListener.onFailure("注册服务器话题订阅失败");
                        outConnectListener = null;
                    }
                } else if (!ctrlRecvTopic.isEmpty() && asyncActionToken.getTopics()[0].contains(ctrlRecvTopic)) {
                    if (mqttConnectStatus != null)
                        mqttConnectStatus.subscribeCtrlTopicFailure();
                }
            }

        }
    };

    /**
     * Unsubscribe results are only logged.
     */
    private final IMqttActionListener unSubscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            log("unsubscribe successful:" + Arrays.toString(asyncActionToken.getTopics()));

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            log("unsubscribe failure");
        }
    };
    /**
     * Shared by both publishMessage overloads that target the registration topic. Only logs, so no
     * listener learns that a chat publish failed.
     */
    private final IMqttActionListener publishInviteMsgListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            log("publishInviteMsg successful topic:" + Arrays.toString(asyncActionToken.getTopics()));

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            log("publishInviteMsg failure");
        }
    };


    /**
     * Receives the raw Packet from the exact invite topic, before onPacket decodes it.
     */
    public interface InviteCallback {
        void messageArrived(Packet packet);
    }

    /**
     * Receives the raw Packet from the exact control topic, before onPacket decodes it.
     */
    public interface CtrlCallback {
        void messageArrived(Packet packet);
    }

    /**
     * Receives the ImBody of each CMD_REG_Chat_Notify.
     */
    public interface MessageArrivedListener {
        void messageArrived(Models.ImBody imBody);
    }

    /**
     * Receives each decoded CMD_REG_Chat_Rsp.
     */
    public interface MsgResCallback {
        void msgRes(Register.RegChatResponse res);
    }

    /**
     * Receives each decoded CMD_Reg_Chat_Revoke_Notify.
     */
    public interface MsgRevokeCallback {
        void msgRevoke(Register.RegChatRevokeNotify revokeNotify);
    }

    /**
     * Called each time the invite topic subscription succeeds.
     */
    public interface SubscribeSuc {
        void onSubscribeSuc();
    }
}
