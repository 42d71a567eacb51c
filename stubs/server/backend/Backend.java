package backend;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pellalio.vcs.Packet;

import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the vendor's servers, which can't be had: one program that runs the MQTT broker
 * (Moquette, embedded; any client id, no authentication) and the signalling server behind
 * VcsServer, MessageManager and RoomClient. The signalling server is an MQTT client of that broker:
 * the register service reads vcs/reg/(server id)/(token) and answers on vcs/(token), the room
 * service reads vcs/room/(server id)/(token) and answers on vcs/roomclient/(token), all at QoS 0.
 * The room service also takes the same packets over UDP on the meeting port and answers the
 * sender's address. The app's REST API (see RestService) is served over HTTP on the REST port. Its
 * data is held in memory, seeded from data.json; the accounts' avatars are handed out as URLs on
 * the REST port.
 * <p>
 * Settings (system properties): backend.host (127.0.0.1), backend.mqttPort (1883),
 * backend.meetingPort (9001), backend.restPort (9000), backend.data (stubs/server/data.json),
 * backend.roomTimeout (30 seconds of silence before a room member is dropped).
 */
public class Backend {

    public final String host;
    public final int mqttPort;
    public final int meetingPort;
    public final int restPort;
    public final Store store;

    private final RegisterService register;
    private final RoomService rooms;
    private final RestService rest;
    /** The client ids whose connections the broker has made live (see isLive). */
    private final Set<String> live = ConcurrentHashMap.newKeySet();
    private Server broker;
    private HttpServer http;
    private MqttAsyncClient mqtt;
    private DatagramSocket udp;
    private ScheduledExecutorService sweeper;

    public Backend(String host, int mqttPort, int meetingPort, int restPort, Store store, int roomTimeoutSeconds) {
        this.host = host;
        this.mqttPort = mqttPort;
        this.meetingPort = meetingPort;
        this.restPort = restPort;
        this.store = store;
        register = new RegisterService(store, (token, packet) -> publish("vcs/" + token, packet));
        rooms = new RoomService(roomTimeoutSeconds * 1000L);
        String base = "http://" + host + ":" + restPort;
        store.accounts.forEach(account -> account.avatar = base + account.avatar);
        rest = new RestService(store, base);
    }

    public static Backend fromSettings() throws IOException {
        return new Backend(System.getProperty("backend.host", "127.0.0.1"),
                Integer.getInteger("backend.mqttPort", 1883),
                Integer.getInteger("backend.meetingPort", 9001),
                Integer.getInteger("backend.restPort", 9000),
                Store.load(Path.of(System.getProperty("backend.data", "stubs/server/data.json"))),
                Integer.getInteger("backend.roomTimeout", 30));
    }

    public void start() throws IOException, MqttException, InterruptedException {
        Properties settings = new Properties();
        settings.setProperty(IConfig.HOST_PROPERTY_NAME, host);
        settings.setProperty(IConfig.PORT_PROPERTY_NAME, "" + mqttPort);
        settings.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        settings.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        settings.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(settings), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "backend";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                live.add(msg.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }));

        // a new client id each start: no session of an earlier run can stand in its way
        String clientId = "vcs-backend-" + System.nanoTime();
        mqtt = new MqttAsyncClient("tcp://" + host + ":" + mqttPort, clientId, new MemoryPersistence());
        mqtt.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                onMqtt(topic, message.getPayload());
            }

            @Override
            public void connectionLost(Throwable cause) {
                cause.printStackTrace();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        mqtt.connect().waitForCompletion();
        for (int i = 0; i < 1000 && !isLive(clientId); i++) {
            Thread.sleep(10);
        }
        mqtt.subscribe(new String[]{"vcs/reg/+/+", "vcs/room/+/+"}, new int[]{0, 0}).waitForCompletion();

        udp = new DatagramSocket(new InetSocketAddress(host, meetingPort));
        new Thread(this::receiveUdp, "backend-udp").start();
        sweeper = Executors.newSingleThreadScheduledExecutor();
        sweeper.scheduleAtFixedRate(rooms::sweep, 1, 1, TimeUnit.SECONDS);

        http = HttpServer.create(new InetSocketAddress(host, restPort), 0);
        http.createContext("/", rest::handle);
        http.start();
    }

    /**
     * Stops what start started, also when start failed half way.
     */
    public void stop() throws MqttException {
        if (http != null) {
            http.stop(0);
            sweeper.shutdownNow();
            udp.close();
        }
        if (mqtt.isConnected()) {
            mqtt.disconnect().waitForCompletion();
        }
        mqtt.close();
        broker.stopServer();
    }

    /**
     * Whether the broker has made the client's connection live. Moquette 0.17 does so only once the
     * client's CONNACK has gone out, and drops a client whose SUBSCRIBE is read before that: a
     * client subscribes once this holds.
     */
    public boolean isLive(String clientId) {
        return live.contains(clientId);
    }

    public boolean isRegistered(String accountId, String token) {
        return register.isRegistered(accountId, token);
    }

    /**
     * A packet that can't be read is dropped.
     */
    private void onMqtt(String topic, byte[] payload) {
        String[] levels = topic.split("/");
        Packet packet = Packet.parse(payload);
        if (packet == null || levels.length != 4) {
            return;
        }
        String token = levels[3];
        try {
            if (levels[1].equals("reg")) {
                register.onPacket(token, packet);
            } else {
                rooms.onPacket(packet, reply -> publish("vcs/roomclient/" + token, reply));
            }
        } catch (InvalidProtocolBufferException e) {
            System.err.println("backend: dropped a packet that can't be read from " + topic);
        }
    }

    private void receiveUdp() {
        byte[] buffer = new byte[10240];
        while (!udp.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(datagram);
                Packet packet = Packet.parse(buffer, 0, datagram.getLength());
                SocketAddress sender = datagram.getSocketAddress();
                if (packet != null) {
                    rooms.onPacket(packet, reply -> sendUdp(reply, sender));
                }
            } catch (InvalidProtocolBufferException e) {
                System.err.println("backend: dropped a packet that can't be read from " + datagram.getSocketAddress());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void publish(String topic, Packet packet) {
        try {
            mqtt.publish(topic, packet.toBytesArray(), 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void sendUdp(Packet packet, SocketAddress address) {
        byte[] bytes = packet.toBytesArray();
        try {
            udp.send(new DatagramPacket(bytes, bytes.length, address));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the stand-in until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        Backend backend = fromSettings();
        backend.start();
        System.out.println("backend: MQTT broker on " + backend.host + ":" + backend.mqttPort
                + ", meeting signalling over UDP on port " + backend.meetingPort + ", REST API on port " + backend.restPort);
        Thread.currentThread().join();
    }
}
