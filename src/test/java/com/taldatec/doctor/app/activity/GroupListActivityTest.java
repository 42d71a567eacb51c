package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.Rows;
import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(TestHost.Runner.class)
public class GroupListActivityTest {

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myGroupsLoadAndOpenTheirChatAndThePlusMenuOpensCreateGroup() throws Exception {
        FakeRest.signIn();
        try (FakeRest rest = new FakeRest().answer("/vcs/group/list", "{\"code\":200,\"data\":{\"items\":["
                + "{\"id\":\"g1\",\"name\":\"Ward 3\",\"account_id\":\"u1\"},"
                + "{\"id\":\"g2\",\"name\":\"Night shift\",\"account_id\":\"u2\"}]}}")) {
            GroupListActivity activity = Robolectric.buildActivity(GroupListActivity.class).setup().get();
            TestHost.await("the answer", () -> activity.mRecyclerView.getAdapter().getItemCount() == 2);
            assertEquals("t1", rest.form("/vcs/group/list").get("token"));

            Rows.row(activity.mRecyclerView, 1).performClick();
            Intent chat = shadowOf(activity).getNextStartedActivity();
            assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("g2", chat.getStringExtra("groupId"));
            assertEquals("Night shift", chat.getStringExtra("groupName"));
            assertEquals("u2", chat.getStringExtra("groupOwner"));

            activity.addImageView.performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            ListView actions = (ListView) menu.getContentView();
            shadowOf(actions).populateItems();
            actions.performItemClick(actions.getChildAt(0), 0, 0);
            assertEquals(CreateGroupActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(menu.isShowing());
        }
    }
}
