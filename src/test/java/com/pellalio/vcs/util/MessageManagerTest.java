/*
 * Checks that MessageManager builds outgoing instant messages from the user info set before
 * sending. Source id and nickname come from setUserInfo, and the destination type and message type
 * come from the send method used. The calls run in order: init with the application, initMqtt,
 * setUserInfo, then the sends.
 */
package com.pellalio.vcs.util;

import static org.junit.Assert.assertEquals;

import com.pellalio.vcs.Models;
import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

@RunWith(TestHost.Runner.class)
public class MessageManagerTest {

    @Test
    public void sendBuildsTheMessageFromTheUserInfo() {
        MessageManager manager = MessageManager.getInstance();
        manager.init((Application) RuntimeEnvironment.getApplication());
        // Only the bodies that the send calls return are asserted, not anything delivered over
        // MQTT.
        manager.initMqtt("127.0.0.1", 1, "token-1", "server-1", null);
        manager.setUserInfo("u1", "alice", "Alice", "http://127.0.0.1/a.png");

        Models.ImBody text = manager.sendMessage("u2", "hello");
        assertEquals("u1", text.getSrcId());
        // The nickname is setUserInfo's third argument ("Alice"), not the second ("alice").
        assertEquals("Alice", text.getSrcNickname());
        assertEquals(Models.ImDstType.IDT_Account, text.getDstType());
        assertEquals("u2", text.getDstId());
        assertEquals(Models.MessageType.MT_Text, text.getType());
        assertEquals("hello", text.getMessage());

        // A group picture carries its URL as the message text.
        Models.ImBody picture = manager.sendGroupImage("g1", "http://127.0.0.1/p.png");
        assertEquals(Models.ImDstType.IDT_Group, picture.getDstType());
        assertEquals(Models.MessageType.MT_Picture, picture.getType());
        assertEquals("http://127.0.0.1/p.png", picture.getMessage());
    }
}
