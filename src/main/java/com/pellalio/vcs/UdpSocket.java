package com.pellalio.vcs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one DatagramSocket; the Packet send and receive return early when it is closed or was
 * never opened.
 */
public class UdpSocket {

    private DatagramSocket datagramSocket;
    private ErrorBack errorBack;
    // One sender thread, started when needed and ended when idle, sends in order.
    private final Executor sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public UdpSocket() {

    }

    /**
     * 打开socket
     *
     * @throws SocketException
     */
    public void open() throws SocketException {
        // Binds to a local port chosen by the system.
        datagramSocket = new DatagramSocket();
    }

    /**
     * 打开socket
     *
     * @throws SocketException
     */
    public void open(ErrorBack errorBack) throws SocketException {
        datagramSocket = new DatagramSocket();
        this.errorBack = errorBack;
    }

    /**
     * 关闭socket
     */
    public void close() {
        if (datagramSocket != null) {
            // Closed behind the packets already queued, so a last one (a room exit) still goes out.
            sender.execute(datagramSocket::close);
            // Nulling the field lets later sends and receives return early instead of touching the
            // closed socket.
            datagramSocket = null;
        }
    }

    /**
     * 发送Packet
     *
     * @param p
     */
    public void send(final Packet p, InetAddress dest, int port) {
        // The packet is serialized before the open check, so this runs even when nothing is sent.
        byte[] data = p.toBytesArray();
        final DatagramPacket packet = new DatagramPacket(data, data.length, dest, port);
        if (datagramSocket == null || datagramSocket.isClosed()) {
            return;
        }
        final DatagramSocket socket = datagramSocket;
        // Each send is queued for the sender thread, so the caller never blocks.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(packet);
                } catch (IOException e) {
                    //如果是心跳set失败,监听执行错误回调
                    if (errorBack != null && p.getCommand() == Models.Command.CMD_Room_Heartbeat) {
                        errorBack.sendFailed();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @param dpacket
     * @throws IOException
     */
    public void send(DatagramPacket dpacket) throws IOException {
        datagramSocket.send(dpacket);
    }

    /**
     * 接受Pack
     *
     * @return
     */
    public DatagramPacket receive() {
        // Datagrams longer than 10240 bytes are cut to this buffer size.
        byte[] data = new byte[10240];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        if (datagramSocket == null || datagramSocket.isClosed()) {
            // On a closed socket, or after a read error, the caller still gets a packet; it is
            // zero-filled and has no sender address.
            return packet;
        }
        try {
            datagramSocket.receive(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return packet;
    }

    public interface ErrorBack {

        void sendFailed();

    }

}
