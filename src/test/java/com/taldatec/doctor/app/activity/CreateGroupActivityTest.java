/*
 * Drives the group-creation screen against the test backend while signed in as Alice. The create
 * button is refused while no contact is checked. Once contacts are checked, a group with the typed
 * name and the checked contacts is written to the store and appears in Alice's group list.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.adapter.GroupAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Store;

public class CreateGroupActivityTest extends TestHost.WithBackend {

    @Test
    public void aNamedGroupOfCheckedContactsIsCreated() {
        TestHost.signIn("alice", "alice123");
        CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        ListView contacts = activity.findViewById(R.id.create_group_contacts);
        TestHost.await("the contacts", () -> contacts.getAdapter().getCount() == 3);
        // Builds the list rows so that getChildAt can return them for the item clicks below.
        shadowOf(contacts).populateItems();

        ((EditText) activity.findViewById(R.id.create_group_name)).setText("Ward 3");
        activity.findViewById(R.id.create_group_btn).performClick();
        // A name alone is not enough: with no contact checked, the screen shows a prompt toast and
        // stays open.
        assertEquals("请输入群名称并选择群成员", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        contacts.performItemClick(contacts.getChildAt(2), 2, 2);
        // Clicks toggle, so row 0 (1002) is checked and then unchecked, leaving rows 1 and 2 (1003
        // and 1005) checked.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        activity.findViewById(R.id.create_group_btn).performClick();
        TestHost.await("the screen to close", activity::isFinishing);
        // Index 2 is the group added after the two seeded groups, 2001 and 2002.
        Store.Group group = backend.store.groups.get(2);
        assertEquals("Ward 3", group.name);
        assertEquals("1001", group.owner);
        // The creator's id 1001 comes first, ahead of the checked contacts.
        assertEquals(List.of("1001", "1003", "1005"), group.members);

        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        GroupAdapter groups = (GroupAdapter) list.mRecyclerView.getAdapter();
        // Alice now sees two groups, with the new one after Cardiology.
        TestHost.await("the group list", () -> groups.getItemCount() == 2);
        assertEquals("Ward 3", groups.getData().get(1).getName());
    }
}
