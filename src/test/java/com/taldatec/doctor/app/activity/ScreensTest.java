/*
 * Opens the group chat, group info, member list and big image screens directly with hand-made
 * extras. The signed-in user is parsed from JSON, and no backend is running. Failed requests show
 * a toast and leave the screen open. Group info shows the owner's actions when groupOwner matches
 * the signed-in account.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.UserInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each screen opens with the extras it reads and binds its views; with no server its requests
 * fail and it still stands.
 */
@RunWith(TestHost.Runner.class)
public class ScreensTest {

    /** What a login leaves: account u1 ("Alice"), token t1. */
    @Before
    public void signIn() {
        // u1 is the account here and the group owner in the intents below, which makes this user
        // the owner in the group screens.
        MyApplication.context().setUserInfoBean(new Gson().fromJson(
                "{\"code\":200,\"data\":{\"token\":\"t1\",\"account\":{\"id\":\"u1\",\"name\":\"Alice\"}}}", UserInfoBean.class));
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void groupChatOpensAndStandsWithoutServer() {
        Intent intent = intent(GroupChatActivity.class)
                .putExtra("groupId", "g1").putExtra("groupName", "Ward 3").putExtra("groupOwner", "u1");
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        assertEquals("Ward 3", activity.navGroupTV.getText().toString());
        // The failure comes back asynchronously, so the test waits for any toast to appear.
        TestHost.await("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // Only the prefix is fixed; the rest of the toast text is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取群成员失败"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void groupInfoOpensForTheOwner() {
        Intent intent = intent(GroupInfoActivity.class).putExtra("groupId", "g1")
                .putExtra("groupOwner", "u1").putExtra("groupName", "Ward 3").putExtra("personSize", 3);
        GroupInfoActivity activity = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
        assertEquals("Ward 3", activity.groupNameText.getText().toString());
        // The count comes from the personSize extra followed by a unit character.
        assertEquals("3人", activity.personNumText.getText().toString());
        // groupOwner u1 matches the signed-in account, so dissolve is shown and quit is hidden.
        assertEquals(View.VISIBLE, activity.dissolveText.getVisibility());
        assertEquals(View.GONE, activity.exitText.getVisibility());
    }

    @Test
    public void groupPersonListOpensAndStandsWithoutServer() {
        GroupPersonListActivity activity = Robolectric.buildActivity(GroupPersonListActivity.class,
                intent(GroupPersonListActivity.class).putExtra("groupId", "g1")).setup().get();
        assertNotNull(activity.mRecyclerView.getAdapter());
        TestHost.await("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(activity.isFinishing());
        // With no members loaded, the title has no count in brackets.
        assertEquals("群成员", activity.personListText.getText().toString());
    }

    @Test
    public void bigImageOpensAndATapClosesIt() {
        BigImageActivity activity = Robolectric.buildActivity(BigImageActivity.class,
                intent(BigImageActivity.class).putExtra("imageUri", "http://127.0.0.1:9000/none.png")).setup().get();
        // A tap on the layout closes the viewer even though the image cannot load.
        activity.findViewById(R.id.big_image_layout).performClick();
        assertTrue(activity.isFinishing());
    }
}
