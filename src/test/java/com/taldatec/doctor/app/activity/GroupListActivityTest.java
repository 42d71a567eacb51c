/*
 * Signs in as Bob and checks the group list. It loads his two groups, a row tap opens that group's
 * chat with its id, name and owner, and the plus button's popup menu leads to group creation and
 * then closes.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taldatec.doctor.app.Rows;
import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GroupListActivityTest extends TestHost.WithBackend {

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myGroupsLoadAndOpenTheirChatAndThePlusMenuOpensCreateGroup() {
        TestHost.signIn("bob", "bob123");
        GroupListActivity activity = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        // Bob belongs to Cardiology and Night shift.
        TestHost.await("bob's groups", () -> activity.mRecyclerView.getAdapter().getItemCount() == 2);

        // Row 1 is Night shift, which Bob owns.
        Rows.row(activity.mRecyclerView, 1).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2002", chat.getStringExtra("groupId"));
        assertEquals("Night shift", chat.getStringExtra("groupName"));
        assertEquals("1002", chat.getStringExtra("groupOwner"));

        activity.addImageView.performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ListView actions = (ListView) menu.getContentView();
        // The menu content is a ListView; populating it builds the rows so the click can reach
        // item 0.
        shadowOf(actions).populateItems();
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        assertEquals(CreateGroupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Choosing an action also dismisses the menu.
        assertFalse(menu.isShowing());
    }
}
