/*
 * Opens the contact list signed in as Alice and checks its letter headers and the popup menu each
 * contact opens. The first action starts a chat and the second a video call, each carrying the
 * contact's id and name. The act helper drives one contact tap and one menu choice and returns the
 * intent that the choice started.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends TestHost.WithBackend {

    private MainActivity activity;

    @Before
    public void open() {
        TestHost.signIn("alice", "alice123");
        // The screen is built after sign-in, so it starts with Alice's account in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the contact, then the action of the menu that opens on it. */
    private Intent act(int contact, int action) {
        // The tapped row's menu is the latest PopupWindow; populating its ListView builds the
        // action rows so they can be clicked.
        activity.contactList.performItemClick(activity.contactList.getChildAt(contact), contact, contact);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView actions = (ListView) menu.getContentView();
        shadowOf(actions).populateItems();
        actions.performItemClick(actions.getChildAt(action), action, action);
        assertFalse(menu.isShowing());
        // getNextStartedActivity consumes the intent, so each call of act returns only the one its
        // own action started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private TextView row(int position, int id) {
        return activity.contactList.getChildAt(position).findViewById(id);
    }

    @Test
    public void theContactsAreGroupedByLetterAndOfferAChatOrAVideoCall() {
        // Alice's three friends, shown in the rows as Bob, Carol and Cora.
        TestHost.await("the contacts", () -> activity.contactList.getAdapter().getCount() == 3);
        shadowOf(activity.contactList).populateItems();
        assertEquals("B", row(0, R.id.lv_item_tag).getText().toString());
        assertEquals("C", row(1, R.id.lv_item_tag).getText().toString());
        // Cora shares Carol's letter C, so only the first row of a letter shows the header.
        assertEquals(View.GONE, row(2, R.id.lv_item_tag).getVisibility());
        assertEquals("Cora Liu", row(2, R.id.lv_item_name).getText().toString());

        Intent chat = act(1, 0);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1003", chat.getStringExtra("accountId"));
        assertEquals("Carol Wang", chat.getStringExtra("accountName"));
        assertEquals("http://127.0.0.1:9000/files/avatar/1003.png", chat.getStringExtra("avatar"));

        // Action 1 starts an outgoing video call, so isInComingCall is false.
        Intent call = act(0, 1);
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("1002", call.getStringExtra("accountId"));
        assertEquals("Bob Li", call.getStringExtra("accountName"));
        assertEquals("video", call.getStringExtra("callType"));
        assertFalse(call.getBooleanExtra("isInComingCall", true));
        // A second call to Bob gets a different room number, so each outgoing call has its own
        // room.
        assertFalse(call.getStringExtra("roomNo").equals(act(0, 1).getStringExtra("roomNo")));
    }

    @Test
    public void theTitleBarOpensTheGroupList() {
        activity.findViewById(R.id.main_group_list).performClick();
        assertEquals(GroupListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
