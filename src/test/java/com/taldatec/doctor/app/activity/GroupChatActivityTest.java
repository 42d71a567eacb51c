package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.Rows;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.adapter.GroupChatAdapter;
import com.taldatec.doctor.app.bean.message.Message;
import com.taldatec.doctor.app.bean.message.MsgType;
import com.taldatec.doctor.app.bean.message.TextMsgBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(TestHost.Runner.class)
public class GroupChatActivityTest {

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GroupChatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                .putExtra("groupId", "g1").putExtra("groupName", "Ward 3").putExtra("groupOwner", "u1");
        return Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
    }

    @Test
    public void historyComesAfterTheMembersAndAPictureOpensFullScreen() throws Exception {
        FakeRest.signIn();
        long now = System.currentTimeMillis() / 1000;
        try (FakeRest rest = new FakeRest()
                .answer("/vcs/group/members", "{\"code\":0,\"data\":{\"list\":["
                        + "{\"id\":\"u1\",\"username\":\"Alice\",\"avatar\":\"\"},"
                        + "{\"id\":\"u2\",\"username\":\"Bob\",\"avatar\":\"\"}]}}")
                .answer("/vcs/chat/messages", "{\"code\":200,\"data\":{\"items\":["
                        + "{\"src_id\":\"u2\",\"type\":2,\"message\":\"img[http://127.0.0.1:9000/files/p.png]\",\"created_at\":" + now + "},"
                        + "{\"src_id\":\"u1\",\"type\":1,\"message\":\"hello\",\"created_at\":" + (now - 60) + "}]}}")) {
            GroupChatActivity activity = open();
            GroupChatAdapter adapter = (GroupChatAdapter) activity.mRecyclerView.getAdapter();
            TestHost.await("the answer", () -> adapter.getItemCount() == 2);
            Map<String, String> form = rest.form("/vcs/chat/messages");
            assertEquals("g1", form.get("targetId"));
            assertEquals("1", form.get("type"));
            assertEquals("0", form.get("offset"));
            assertEquals("15", form.get("limit"));

            Message mine = adapter.getData().get(0);
            assertTrue(mine.isSend());
            assertEquals("hello", ((TextMsgBody) mine.getBody()).getMessage());
            Message picture = adapter.getData().get(1);
            assertFalse(picture.isSend());
            assertEquals(MsgType.IMAGE, picture.getMsgType());
            assertEquals("Bob", picture.getNickName());

            Rows.row(activity.mRecyclerView, 1).findViewById(R.id.bivPic).performClick();
            Intent big = shadowOf(activity).getNextStartedActivity();
            assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
            assertEquals("http://127.0.0.1:9000/files/p.png", big.getStringExtra("imageUri"));
        }
    }

    @Test
    public void aRenameReachesTheGroupInfoOpenedAfterIt() {
        FakeRest.signIn();
        GroupChatActivity activity = open();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.group.handler").putExtra("groupName", "Ward 4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ward 4", activity.navGroupTV.getText().toString());

        activity.findViewById(R.id.nav_right_bar).performClick();
        assertEquals("Ward 4", shadowOf(activity).getNextStartedActivity().getStringExtra("groupName"));
    }
}
