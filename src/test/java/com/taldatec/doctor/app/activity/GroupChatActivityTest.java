/*
 * Exercises the group chat screen against the test backend. History loads for an open group, with
 * each message marked as sent or received. A rename broadcast updates the title. A full login as
 * Bob lets the screen page back through older messages, send text and a picked picture, and show a
 * message that arrives live. PacketPeer clients registered on the backend post messages before the
 * screen opens and receive what it sends.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pellalio.vcs.Models;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.pellalio.vcs.PacketPeer;
import com.pellalio.vcs.Register;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.Rows;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.adapter.GroupChatAdapter;
import com.taldatec.doctor.app.bean.message.Message;
import com.taldatec.doctor.app.bean.message.MsgType;
import com.taldatec.doctor.app.bean.message.TextMsgBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class GroupChatActivityTest extends TestHost.WithBackend {

    @Before
    public void signIn() {
        TestHost.signIn("alice", "alice123");
    }

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens group 2001, Cardiology, owned by 1001, for the signed-in Alice.
     */
    private static GroupChatActivity open() {
        return open("2001", "Cardiology", "1001");
    }

    private static GroupChatActivity open(String groupId, String groupName, String groupOwner) {
        // The screen reads the group id, name and owner from these three extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                .putExtra("groupId", groupId).putExtra("groupName", groupName).putExtra("groupOwner", groupOwner);
        return Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
    }

    @Test
    public void historyComesAfterTheMembersAndAPictureOpensFullScreen() throws Exception {
        // Each peer posts and is closed before the screen opens, so its message reaches the screen
        // only as history.
        PacketPeer alice = PacketPeer.mqtt(backend, "alice-group").register("1001");
        // Posted under Alice's own id 1001, so the screen shows it as sent by the signed-in user.
        alice.chat(Models.ImDstType.IDT_Group, "2001", Models.MessageType.MT_Text, "hello");
        alice.close();
        PacketPeer bob = PacketPeer.mqtt(backend, "bob-group").register("1002");
        bob.chat(Models.ImDstType.IDT_Group, "2001", Models.MessageType.MT_Picture, "http://127.0.0.1:9000/files/p.png");
        bob.close();
        GroupChatActivity activity = open();
        GroupChatAdapter adapter = (GroupChatAdapter) activity.mRecyclerView.getAdapter();
        // Both history messages must load; the picture is second, in the order they were sent.
        TestHost.await("the history", () -> adapter.getItemCount() == 2);

        Message mine = adapter.getData().get(0);
        assertTrue(mine.isSend());
        assertEquals("hello", ((TextMsgBody) mine.getBody()).getMessage());
        Message picture = adapter.getData().get(1);
        assertFalse(picture.isSend());
        assertEquals(MsgType.IMAGE, picture.getMsgType());
        // The picture's sender 1002 is shown by display name, not by id.
        assertEquals("Bob Li", picture.getNickName());

        // Tapping the picture in row 1 starts the full-screen viewer with the picture's URL in the
        // imageUri extra.
        Rows.row(activity.mRecyclerView, 1).findViewById(R.id.bivPic).performClick();
        Intent big = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9000/files/p.png", big.getStringExtra("imageUri"));
    }

    @Test
    public void aRenameReachesTheGroupInfoOpenedAfterIt() {
        GroupChatActivity activity = open();
        // The rename broadcast carries the new name in its groupName extra; the idle lets the
        // receiver run on the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.group.handler").putExtra("groupName", "Ward 4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ward 4", activity.navGroupTV.getText().toString());

        // The right nav button opens group info with the renamed title rather than the one from
        // the launch intent.
        activity.findViewById(R.id.nav_right_bar).performClick();
        assertEquals("Ward 4", shadowOf(activity).getNextStartedActivity().getStringExtra("groupName"));
    }

    /** Bob (1002) in the night shift group with Dave (1004), a PacketPeer. */
    @Test
    public void olderPagesLoadAndTextPicturesAndOthersMessagesFlow() throws Exception {
        PacketPeer dave = PacketPeer.mqtt(backend, "dave-group").register("1004");
        // Sixteen messages is one more than the fifteen the newest page holds, so the older page
        // brings only m0.
        for (int i = 0; i < 16; i++) {
            dave.chat(Models.ImDstType.IDT_Group, "2002", Models.MessageType.MT_Text, "m" + i);
        }
        // The login goes through the real login screen, which starts the messaging connection that
        // the sends below go out on.
        Activity login = TestHost.launch();
        TestHost.logIn(login, "bob", "bob123");
        TestHost.await("the login", login::isFinishing);
        GroupChatActivity activity = open("2002", "Night shift", "1002");
        GroupChatAdapter adapter = (GroupChatAdapter) activity.mRecyclerView.getAdapter();
        TestHost.await("the newest page", () -> adapter.getItemCount() == 15);
        // Simulates a pull-to-refresh by setting the spinner and calling the refresh callback
        // directly.
        activity.refreshLayout.setRefreshing(true);
        activity.onRefresh();
        TestHost.await("the older page", () -> adapter.getItemCount() == 16);
        assertEquals("m0", ((TextMsgBody) adapter.getData().get(0).getBody()).getMessage());

        // Waits until Bob's connection is registered with the current token before sending.
        TestHost.await("bob's registration", () -> backend.isRegistered("1002", VcsServer.getInstance().getToken()));
        activity.contentEdit.setText("on my way");
        activity.sendBtn.performClick();
        // take reads Dave's next chat notification, whose source, group and message are checked
        // together in one string.
        Models.ImBody text = Register.RegChatNotify.parseFrom(dave.take(Models.Command.CMD_REG_Chat_Notify).getData()).getImBody();
        assertEquals("1002 2002 on my way", text.getSrcId() + " " + text.getDstId() + " " + text.getMessage());

        File file = File.createTempFile("scan", ".png");
        // Three known bytes let the upload be checked byte for byte at the URL the message
        // carries.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Releases the click debounce left by the send button so the photo button tap is handled.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.rlPhoto).performClick();
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getPath());
        media.setFileName("scan.png");
        // Hands the file straight to the picker's result listener, as if the user had chosen it.
        PictureSelectionConfig.listener.onResult(List.of(media));
        TestHost.await("the picture", () -> dave.has(Models.Command.CMD_REG_Chat_Notify));
        Models.ImBody picture = Register.RegChatNotify.parseFrom(dave.take(Models.Command.CMD_REG_Chat_Notify).getData()).getImBody();
        assertEquals(Models.MessageType.MT_Picture, picture.getType());
        // The picture message carries the URL of the uploaded file, which serves back the same
        // three bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, new java.net.URL(picture.getMessage()).openStream().readAllBytes());

        dave.chat(Models.ImDstType.IDT_Group, "2002", Models.MessageType.MT_Text, "thanks");
        // 16 history rows plus the sent text and picture make 18, so Dave's live message is row 18
        // of 19.
        TestHost.await("dave's message", () -> adapter.getItemCount() == 19);
        Message received = adapter.getData().get(18);
        assertFalse(received.isSend());
        assertEquals("thanks", ((TextMsgBody) received.getBody()).getMessage());
        dave.close();
        // Stops the connection the login opened so that it does not carry into later tests.
        VcsServer.getInstance().stop();
    }
}
