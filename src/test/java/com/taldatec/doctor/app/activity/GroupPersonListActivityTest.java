/*
 * Signs in as Carol with only Alice set as a friend and opens Cardiology's member list. The
 * add-friend button is hidden for the existing friend and for Carol herself, and shown for Bob.
 * Tapping it adds Bob both on the backend and in the app's friend ids.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.Rows;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.base.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class GroupPersonListActivityTest extends TestHost.WithBackend {

    @Test
    public void membersListAndOnlyStrangersCanBeAddedAsFriends() {
        TestHost.signIn("carol", "carol123");
        // Replaces the friend ids so that only 1001 counts as a friend.
        MyApplication.context().setFriendIds(List.of("1001"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupPersonListActivity.class).putExtra("groupId", "2001");
        GroupPersonListActivity activity = Robolectric.buildActivity(GroupPersonListActivity.class, intent).setup().get();
        // The title shows the member count once the members arrive.
        TestHost.await("the members", () -> activity.personListText.getText().toString().equals("群成员(3)"));

        assertEquals(View.INVISIBLE, Rows.row(activity.mRecyclerView, 0).findViewById(R.id.add_friend_btn).getVisibility());
        // Row 2 is Carol's own entry, 1003.
        assertEquals(View.INVISIBLE, Rows.row(activity.mRecyclerView, 2).findViewById(R.id.add_friend_btn).getVisibility());
        View add = Rows.row(activity.mRecyclerView, 1).findViewById(R.id.add_friend_btn);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The new friend is added to the existing ids rather than replacing them.
        TestHost.await("the answer", () -> MyApplication.context().getFriendIds().contains("1002"));
        assertTrue(MyApplication.context().getFriendIds().contains("1001"));
        // The backend records the pair as Carol's id followed by Bob's.
        assertTrue(backend.store.friends.contains(List.of("1003", "1002")));
    }
}
