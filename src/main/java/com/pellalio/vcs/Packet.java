package com.pellalio.vcs;

import com.pellalio.vcs.Models.Command;
import com.pellalio.vcs.Models.Result;

import java.nio.ByteBuffer;

/**
 * The envelope every signalling message travels in, over MQTT and over UDP: a magic word, the
 * command number, the result number, the payload length and the payload (a RoomServer or Register
 * message).
 */
public class Packet {
    private static final short MAGIC = 0x5643;
    private static final int HEADER = 2 + 4 + 4 + 4;

    private final int command;
    private final Result result;
    private final byte[] data;

    public Packet(Command command, byte[] data) {
        this(command, Result.RESULT_OK, data);
    }

    public Packet(Command command, Result result, byte[] data) {
        this(command.getNumber(), result, data);
    }

    private Packet(int command, Result result, byte[] data) {
        this.command = command;
        this.result = result;
        this.data = data == null ? new byte[0] : data;
    }

    public static Packet parse(byte[] bytes) {
        return bytes == null ? null : parse(bytes, 0, bytes.length);
    }

    /**
     * @return the packet, or null when the bytes are not exactly one packet
     */
    public static Packet parse(byte[] bytes, int off, int len) {
        if (len < HEADER) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes, off, len);
        if (buffer.getShort() != MAGIC) {
            return null;
        }
        int command = buffer.getInt();
        Result result = Result.forNumber(buffer.getInt());
        int size = buffer.getInt();
        if (result == null || size != len - HEADER) {
            return null;
        }
        byte[] data = new byte[size];
        buffer.get(data);
        return new Packet(command, result, data);
    }

    public byte[] toBytesArray() {
        return ByteBuffer.allocate(HEADER + data.length).putShort(MAGIC).putInt(command)
                .putInt(result.getNumber()).putInt(data.length).put(data).array();
    }

    /**
     * @return the command, or null for a number this side does not know
     */
    public Command getCommand() {
        return Command.forNumber(command);
    }

    public Result getResult() {
        return result;
    }

    public byte[] getData() {
        return data;
    }
}
