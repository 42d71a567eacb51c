/*
 * Checks that Packet survives a round trip through its wire bytes, that both parse overloads
 * reject input they cannot read, and that an unrecognised command byte yields a packet with a null
 * command.
 */
package com.pellalio.vcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

@RunWith(TestHost.Runner.class)
public class PacketTest {

    @Test
    public void roundTripKeepsCommandResultAndPayload() throws Exception {
        byte[] payload = RoomServer.ExitRoomRequest.newBuilder().setAccountId("a1").setRoomId("r1").build().toByteArray();
        byte[] wire = new Packet(Models.Command.CMD_Room_Exit, payload).toBytesArray();

        // Padded to 10240 bytes, like a receive buffer, so only the length argument tells parse
        // where the packet ends.
        byte[] datagram = Arrays.copyOf(wire, 10240);
        Packet packet = Packet.parse(datagram, 0, wire.length);
        assertEquals(Models.Command.CMD_Room_Exit, packet.getCommand());
        assertEquals(Models.Result.RESULT_OK, packet.getResult());
        assertEquals("r1", RoomServer.ExitRoomRequest.parseFrom(packet.getData()).getRoomId());

        // Built with null data, which comes back as an empty array.
        Packet reply = Packet.parse(new Packet(Models.Command.CMD_Room_Enter, Models.Result.RESULT_LocalTimeout, null).toBytesArray());
        assertEquals(Models.Result.RESULT_LocalTimeout, reply.getResult());
        assertArrayEquals(new byte[0], reply.getData());
    }

    @Test
    public void garbageIsNoPacket() {
        // A full buffer of zeros is rejected.
        assertNull(Packet.parse(new byte[10240], 0, 10240));
        byte[] wire = new Packet(Models.Command.CMD_REG_Chat, new byte[]{1, 2, 3}).toBytesArray();
        // One byte short of the encoded packet is rejected too.
        assertNull(Packet.parse(wire, 0, wire.length - 1));
        // So is a two-byte array passed to the whole-array overload.
        assertNull(Packet.parse(new byte[]{0x56, 0x43}));
    }

    @Test
    public void unknownCommandParsesWithoutCommand() {
        byte[] wire = new Packet(Models.Command.CMD_REG_Chat, new byte[0]).toBytesArray();
        // Overwrites byte 5 with 99; parse still returns a packet, but getCommand is null.
        wire[5] = 99;
        assertNull(Packet.parse(wire).getCommand());
    }
}
