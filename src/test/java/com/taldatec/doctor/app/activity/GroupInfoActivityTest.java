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

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(TestHost.Runner.class)
public class GroupInfoActivityTest {

    /** ButterKnife's click debounce is static: let it re-enable before the next test. */
    @After
    public void enableClicks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String OK = "{\"code\":200}";

    @Before
    public void signIn() {
        FakeRest.signIn();
    }

    private static GroupInfoActivity open(String owner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", "g1").putExtra("groupOwner", owner)
                .putExtra("groupName", "Ward 3").putExtra("personSize", 3);
        return Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
    }

    private static List<Intent> broadcasts() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** The confirm dialog: its title, then a tap on one of its buttons. */
    private static String confirm(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.temp_dialog_title)).getText().toString();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return title;
    }

    @Test
    public void aMemberQuitsOnlyAfterConfirming() throws Exception {
        try (FakeRest rest = new FakeRest().answer("/vcs/group/quit", OK)) {
            GroupInfoActivity activity = open("u9");
            activity.exitText.performClick();
            assertEquals("您确认退出该群？", confirm(R.id.temp_dialog_negative));
            assertFalse(activity.isFinishing());

            shadowOf(activity.getMainLooper()).idle();
            activity.exitText.performClick();
            confirm(R.id.temp_dialog_positive);
            Map<String, String> form = rest.form("/vcs/group/quit");
            assertEquals("g1", form.get("groupId"));
            assertEquals("t1", form.get("token"));
            TestHost.await("the screen to close", activity::isFinishing);
            assertEquals("action.group.handler", broadcasts().get(0).getAction());
            assertFalse(broadcasts().get(0).hasExtra("groupName"));
        }
    }

    @Test
    public void theOwnerDissolvesThenReportsIt() throws Exception {
        try (FakeRest rest = new FakeRest().answer("/vcs/group/dissolve", OK).answer("/vcs/group/notice", "{\"code\":0}")) {
            GroupInfoActivity activity = open("u1");
            activity.dissolveText.performClick();
            assertEquals("您确认解散该群？", confirm(R.id.temp_dialog_positive));
            assertEquals("g1", rest.form("/vcs/group/dissolve").get("groupId"));
            Map<String, String> notice = rest.form("/vcs/group/notice");
            assertEquals("g1", notice.get("groupId"));
            assertEquals("Alice", notice.get("messId"));
            assertEquals("2", notice.get("type"));
            TestHost.await("the screen to close", activity::isFinishing);
            assertFalse(broadcasts().get(0).hasExtra("groupName"));
        }
    }

    @Test
    public void theOwnerRenamesThroughTheInputCard() throws Exception {
        try (FakeRest rest = new FakeRest().answer("/vcs/group/rename", OK)) {
            GroupInfoActivity activity = open("u1");
            activity.infoTitleLayout.performClick();
            PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(card.isShowing());
            EditText edit = card.getContentView().findViewById(R.id.popup_card_edit);
            assertEquals("Ward 3", edit.getText().toString());
            edit.setText(" Ward 4 ");
            card.getContentView().findViewById(R.id.popup_card_positive).performClick();
            assertFalse(card.isShowing());

            assertEquals("Ward 4", rest.form("/vcs/group/rename").get("name"));
            TestHost.await("the answer", () -> activity.groupNameText.getText().toString().equals("Ward 4"));
            assertEquals("Ward 4", broadcasts().get(0).getStringExtra("groupName"));
        }
    }

    @Test
    public void aMemberCannotRenameButOpensTheMembers() {
        GroupInfoActivity activity = open("u9");
        activity.infoTitleLayout.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        shadowOf(activity.getMainLooper()).idle();
        activity.findViewById(R.id.info_group_person).performClick();
        Intent members = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupPersonListActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("g1", members.getStringExtra("groupId"));
    }
}
