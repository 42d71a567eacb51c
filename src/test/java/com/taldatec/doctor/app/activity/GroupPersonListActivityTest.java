package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.Rows;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.base.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(TestHost.Runner.class)
public class GroupPersonListActivityTest {

    @Test
    public void membersListAndOnlyStrangersCanBeAddedAsFriends() throws Exception {
        FakeRest.signIn();
        MyApplication.context().setFriendIds(List.of("u2"));
        try (FakeRest rest = new FakeRest()
                .answer("/vcs/group/members", "{\"code\":0,\"data\":{\"list\":["
                        + "{\"id\":\"u1\",\"username\":\"Alice\",\"avatar\":\"\"},"
                        + "{\"id\":\"u2\",\"username\":\"Bob\",\"avatar\":\"\"},"
                        + "{\"id\":\"u3\",\"username\":\"Carol\",\"avatar\":\"\"}]}}")
                .answer("/vcs/friend/add", "{\"code\":200}")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupPersonListActivity.class).putExtra("groupId", "g1");
            GroupPersonListActivity activity = Robolectric.buildActivity(GroupPersonListActivity.class, intent).setup().get();
            TestHost.await("the answer", () -> activity.personListText.getText().toString().equals("群成员(3)"));
            Map<String, String> form = rest.form("/vcs/group/members");
            assertEquals("g1", form.get("groupId"));
            assertEquals("t1", form.get("token"));

            assertEquals(View.INVISIBLE, Rows.row(activity.mRecyclerView, 0).findViewById(R.id.add_friend_btn).getVisibility());
            assertEquals(View.INVISIBLE, Rows.row(activity.mRecyclerView, 1).findViewById(R.id.add_friend_btn).getVisibility());
            View add = Rows.row(activity.mRecyclerView, 2).findViewById(R.id.add_friend_btn);
            assertEquals(View.VISIBLE, add.getVisibility());
            add.performClick();
            assertEquals("u3", rest.form("/vcs/friend/add").get("friendId"));
            TestHost.await("the answer", () -> MyApplication.context().getFriendIds().contains("u3"));
            assertTrue(MyApplication.context().getFriendIds().contains("u2"));
        }
    }
}
