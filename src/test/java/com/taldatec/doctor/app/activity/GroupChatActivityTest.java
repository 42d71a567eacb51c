package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pellalio.vcs.Models;
import com.pellalio.vcs.PacketPeer;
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

    private static GroupChatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                .putExtra("groupId", "2001").putExtra("groupName", "Cardiology").putExtra("groupOwner", "1001");
        return Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
    }

    @Test
    public void historyComesAfterTheMembersAndAPictureOpensFullScreen() throws Exception {
        PacketPeer alice = PacketPeer.mqtt(backend, "alice-group").register("1001");
        alice.chat(Models.ImDstType.IDT_Group, "2001", Models.MessageType.MT_Text, "hello");
        alice.close();
        PacketPeer bob = PacketPeer.mqtt(backend, "bob-group").register("1002");
        bob.chat(Models.ImDstType.IDT_Group, "2001", Models.MessageType.MT_Picture, "http://127.0.0.1:9000/files/p.png");
        bob.close();
        GroupChatActivity activity = open();
        GroupChatAdapter adapter = (GroupChatAdapter) activity.mRecyclerView.getAdapter();
        TestHost.await("the history", () -> adapter.getItemCount() == 2);

        Message mine = adapter.getData().get(0);
        assertTrue(mine.isSend());
        assertEquals("hello", ((TextMsgBody) mine.getBody()).getMessage());
        Message picture = adapter.getData().get(1);
        assertFalse(picture.isSend());
        assertEquals(MsgType.IMAGE, picture.getMsgType());
        assertEquals("Bob Li", picture.getNickName());

        Rows.row(activity.mRecyclerView, 1).findViewById(R.id.bivPic).performClick();
        Intent big = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9000/files/p.png", big.getStringExtra("imageUri"));
    }

    @Test
    public void aRenameReachesTheGroupInfoOpenedAfterIt() {
        GroupChatActivity activity = open();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.group.handler").putExtra("groupName", "Ward 4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ward 4", activity.navGroupTV.getText().toString());

        activity.findViewById(R.id.nav_right_bar).performClick();
        assertEquals("Ward 4", shadowOf(activity).getNextStartedActivity().getStringExtra("groupName"));
    }
}
