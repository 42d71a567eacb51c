/*
 * Stands in for a second client in tests, built on either an MQTT connection under its own token
 * or a UDP socket, and collects every packet it receives in one shared list. The mqtt factory
 * waits until the backend reports the token live before subscribing; the udp factory starts a
 * reader thread that parses each datagram. Only sendRoom and close pick the transport; sendRaw and
 * sendRegister always publish over MQTT. chat sends accountId as the sender, and only register
 * sets it. take and has read the list under the same lock the receive paths hold when adding, so
 * packets can arrive while a test waits.
 */
package com.pellalio.vcs;

import static org.junit.Assert.fail;

import com.google.protobuf.MessageLite;

import com.taldatec.doctor.app.TestHost;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The other side in tests: another phone's SDK reduced to the packets it sends and receives, over
 * a plain MQTT client with its own token, or over UDP to the meeting port.
 */
public class PacketPeer implements MqttCallback {

    /**
     * Supplies the host and ports, and is polled for connection and registration state.
     */
    private final Backend backend;
    /**
     * Filled from the MQTT callback thread or the UDP reader thread; every access synchronizes on
     * this list.
     */
    private final List<Packet> received = new ArrayList<>();
    /**
     * Stays null for a UDP peer, and udp stays null for an MQTT peer; sendRoom and close tell the
     * transports apart by that.
     */
    private MqttClient mqtt;
    private String token;
    private String accountId;
    private DatagramSocket udp;

    private PacketPeer(Backend backend) {
        this.backend = backend;
    }

    public static PacketPeer mqtt(Backend backend, String token) throws MqttException {
        PacketPeer peer = new PacketPeer(backend);
        peer.token = token;
        // The token is also the MQTT client id, and MemoryPersistence keeps the client's state in
        // memory only.
        peer.mqtt = new MqttClient("tcp://" + backend.host + ":" + backend.mqttPort, token, new MemoryPersistence());
        peer.mqtt.setCallback(peer);
        peer.mqtt.connect();
        TestHost.await("the connection of " + token, () -> backend.isLive(token));
        // Subscribes only once backend.isLive(token) holds, to the two topics addressed to this
        // token.
        peer.mqtt.subscribe(new String[]{"vcs/" + token, "vcs/roomclient/" + token});
        return peer;
    }

    static PacketPeer udp(Backend backend) throws IOException {
        PacketPeer peer = new PacketPeer(backend);
        // Bound to a port the system chooses; replies from the meeting port come back to it.
        peer.udp = new DatagramSocket();
        new Thread(() -> {
            // One buffer is reused for every receive, so parse is bounded by the datagram's length
            // rather than the buffer's; datagrams longer than 10240 bytes are cut short.
            byte[] buffer = new byte[10240];
            while (!peer.udp.isClosed()) {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                try {
                    peer.udp.receive(datagram);
                    peer.add(Packet.parse(buffer, 0, datagram.getLength()));
                } catch (IOException e) {
                    // close() makes receive throw, which ends the thread; any other I/O error ends
                    // it too.
                    return;
                }
            }
        }).start();
        return peer;
    }

    /**
     * Registers with the register service, as VcsServer's heartbeat does.
     */
    public PacketPeer register(String accountId) throws MqttException {
        // Kept so that chat can name this account as the sender.
        this.accountId = accountId;
        sendRaw("vcs/reg/vcs/" + token, new Packet(Models.Command.CMD_REG_HEARTBEAT, Register.RegHeartbeatRequest
                .newBuilder().setAccountId(accountId).setToken(token).build().toByteArray()).toBytesArray());
        // Blocks until the backend pairs this account with this token; TestHost.await decides how
        // long.
        TestHost.await("the registration of " + accountId, () -> backend.isRegistered(accountId, token));
        return this;
    }

    public void sendRegister(Models.Command command, MessageLite body) throws MqttException {
        sendRaw("vcs/reg/vcs/" + token, new Packet(command, body.toByteArray()).toBytesArray());
    }

    /**
     * Sends an instant message as the registered account and waits for the server's answer, so
     * that the server holds it.
     */
    public void chat(Models.ImDstType dstType, String dstId, Models.MessageType type, String message) throws Exception {
        sendRegister(Models.Command.CMD_REG_Chat, Register.RegChatRequest.newBuilder().setImBody(Models.ImBody.newBuilder()
                .setSrcId(accountId).setDstType(dstType).setDstId(dstId).setType(type).setMessage(message)).build());
        // Consumes the answer, so a later take for CMD_REG_Chat_Rsp waits for a new one.
        take(Models.Command.CMD_REG_Chat_Rsp);
    }

    public void sendRoom(Models.Command command, MessageLite body) throws Exception {
        byte[] bytes = new Packet(command, body.toByteArray()).toBytesArray();
        if (udp != null) {
            // Goes straight to the meeting port, with the host resolved on each send.
            udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(backend.host), backend.meetingPort));
        } else {
            sendRaw("vcs/room/vcs/" + token, bytes);
        }
    }

    void sendRaw(String topic, byte[] payload) throws MqttException {
        // QoS 0 and not retained: at most one delivery, and no record kept for subscribers who
        // join later.
        mqtt.publish(topic, payload, 0, false);
    }

    /**
     * Waits up to five seconds for a packet with this command and takes the first one.
     */
    public Packet take(Models.Command command) throws InterruptedException {
        // 500 polls of 10 ms, about five seconds plus time spent under the lock.
        for (int i = 0; i < 500; i++) {
            synchronized (received) {
                for (Packet packet : received) {
                    if (packet.getCommand() == command) {
                        // Removing inside the for-each is harmless because the method returns at
                        // once, before the iterator advances.
                        received.remove(packet);
                        return packet;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + command);
        // fail always throws, so this line is never reached; it is only there for the compiler.
        return null;
    }

    /**
     * @return whether a packet with this command has arrived and not been taken
     */
    public boolean has(Models.Command command) {
        synchronized (received) {
            // Only looks; the packet stays in the list for a later take.
            return received.stream().anyMatch(packet -> packet.getCommand() == command);
        }
    }

    public void close() throws MqttException {
        if (udp != null) {
            udp.close();
        } else {
            mqtt.disconnect();
            mqtt.close();
        }
    }

    private void add(Packet packet) {
        synchronized (received) {
            received.add(packet);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The whole payload is parsed as one packet.
        add(Packet.parse(message.getPayload()));
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
