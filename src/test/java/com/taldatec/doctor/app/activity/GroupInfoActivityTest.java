/*
 * Tests the group info screen, both for the owner and for a plain member, against the seeded
 * groups. Quitting and dissolving each need a confirm dialog; after it, the screen closes and a
 * group broadcast is sent. The owner renames the group through a popup card, and the trimmed text
 * is both stored and broadcast. A member gets no card but can open the member list. Each test
 * signs in and builds the intent from the store's own group record, then reads dialogs, popups and
 * broadcasts through Robolectric shadows.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Store;

/**
 * Group 2001 "Cardiology" (owner Alice, members Alice, Bob and Carol) and 2002 "Night shift"
 * (owner Bob, members Bob and Dave).
 */
public class GroupInfoActivityTest extends TestHost.WithBackend {

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the account, then opens the group's info. */
    private static GroupInfoActivity open(String account, String groupId) {
        // Each account's password is its name followed by 123.
        TestHost.signIn(account, account + "123");
        Store.Group group = backend.store.group(groupId);
        // Owner, name and member count come from the store, so the extras match what the backend
        // holds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", groupId).putExtra("groupOwner", group.owner)
                .putExtra("groupName", group.name).putExtra("personSize", group.members.size());
        return Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
    }

    private static List<Intent> broadcasts() {
        // Lists the broadcasts sent through the application in the order they were sent, so get(0)
        // is the first.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** The confirm dialog: its title, then a tap on one of its buttons. */
    private static String confirm(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reads the title before the button tap dismisses the dialog.
        String title = ((TextView) dialog.findViewById(R.id.temp_dialog_title)).getText().toString();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return title;
    }

    @Test
    public void aMemberQuitsOnlyAfterConfirming() {
        // Carol is a plain member of Cardiology, so the screen offers quit.
        GroupInfoActivity activity = open("carol", "2001");
        activity.exitText.performClick();
        // The negative button cancels, and the screen stays open.
        assertEquals("您确认退出该群？", confirm(R.id.temp_dialog_negative));
        assertFalse(activity.isFinishing());

        // Releases the click debounce so the second tap on quit is handled.
        shadowOf(activity.getMainLooper()).idle();
        activity.exitText.performClick();
        confirm(R.id.temp_dialog_positive);
        TestHost.await("the screen to close", activity::isFinishing);
        // Carol, 1003, is gone from the members, and the order of the others is kept.
        assertEquals(List.of("1001", "1002"), backend.store.group("2001").members);
        assertEquals("action.group.handler", broadcasts().get(0).getAction());
        // A quit broadcast has no groupName extra, unlike a rename broadcast.
        assertFalse(broadcasts().get(0).hasExtra("groupName"));
    }

    @Test
    public void theOwnerDissolvesThenReportsIt() {
        // Bob owns Night shift, so the screen offers dissolve.
        GroupInfoActivity activity = open("bob", "2002");
        activity.dissolveText.performClick();
        assertEquals("您确认解散该群？", confirm(R.id.temp_dialog_positive));
        TestHost.await("the screen to close", activity::isFinishing);
        // Dissolving removes the group from the store, so lookup by id gives null.
        assertNull(backend.store.group("2002"));
        assertFalse(broadcasts().get(0).hasExtra("groupName"));
    }

    @Test
    public void theOwnerRenamesThroughTheInputCard() {
        GroupInfoActivity activity = open("alice", "2001");
        activity.infoTitleLayout.performClick();
        // The card is a PopupWindow opened from the title row and prefilled with the current name.
        PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(card.isShowing());
        EditText edit = card.getContentView().findViewById(R.id.popup_card_edit);
        assertEquals("Cardiology", edit.getText().toString());
        // The spaces around the name are trimmed before it is saved, as the asserts below show.
        edit.setText(" Ward 4 ");
        card.getContentView().findViewById(R.id.popup_card_positive).performClick();
        assertFalse(card.isShowing());

        // The title changes only after the backend answers, hence the wait.
        TestHost.await("the answer", () -> activity.groupNameText.getText().toString().equals("Ward 4"));
        assertEquals("Ward 4", backend.store.group("2001").name);
        assertEquals("Ward 4", broadcasts().get(0).getStringExtra("groupName"));
    }

    @Test
    public void aMemberCannotRenameButOpensTheMembers() {
        // Bob is only a member of Cardiology, not its owner.
        GroupInfoActivity activity = open("bob", "2001");
        activity.infoTitleLayout.performClick();
        // No card opens for a member.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // Releases the debounce from the title tap so the member-list click goes through.
        shadowOf(activity.getMainLooper()).idle();
        activity.findViewById(R.id.info_group_person).performClick();
        Intent members = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupPersonListActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("2001", members.getStringExtra("groupId"));
    }
}
