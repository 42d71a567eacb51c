package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(TestHost.Runner.class)
public class ChatActivityTest {

    @Before
    public void signIn() {
        FakeRest.signIn();
    }

    private static ChatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("accountId", "u2").putExtra("avatar", "").putExtra("accountName", "Bob");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static String page(int size) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < size; i++) {
            items.append(i == 0 ? "" : ",").append("{\"src_id\":\"u2\",\"type\":0,\"message\":\"m").append(i)
                    .append("\",\"created_at\":").append(1_600_000_000L + i).append('}');
        }
        return "{\"code\":200,\"data\":{\"items\":[" + items + "]}}";
    }

    @Test
    public void pullingDownLoadsTheNextPageOnlyAfterAFullOne() throws Exception {
        try (FakeRest rest = new FakeRest().answer("/vcs/chat/messages", page(15))) {
            ChatActivity activity = open();
            TestHost.await("the answer", () -> activity.mRecyclerView.getAdapter().getItemCount() == 15);
            assertEquals("u2", rest.form("/vcs/chat/messages").get("targetId"));
            assertEquals("0", rest.form("/vcs/chat/messages").get("type"));

            rest.answer("/vcs/chat/messages", page(4));
            activity.refreshLayout.setRefreshing(true);
            activity.onRefresh();
            TestHost.await("the answer", () -> activity.mRecyclerView.getAdapter().getItemCount() == 19);
            assertEquals("15", rest.form("/vcs/chat/messages").get("offset"));
            assertFalse(activity.refreshLayout.isRefreshing());

            activity.refreshLayout.setRefreshing(true);
            activity.onRefresh();
            assertFalse(activity.refreshLayout.isRefreshing());
        }
    }

    @Test
    public void theInputBarSwapsSendAndAddAndKeyboardAndPanel() {
        ChatActivity activity = open();
        activity.contentEdit.setText("hi");
        assertEquals(View.VISIBLE, activity.sendBtn.getVisibility());
        assertEquals(View.GONE, activity.addImage.getVisibility());
        activity.contentEdit.setText(" ");
        assertEquals(View.GONE, activity.sendBtn.getVisibility());
        assertEquals(View.VISIBLE, activity.addImage.getVisibility());

        activity.addImage.performClick();
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.addLayout.getVisibility());
        assertEquals(0.0F, ((LinearLayout.LayoutParams) activity.chatLayout.getLayoutParams()).weight, 0);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1.0F, ((LinearLayout.LayoutParams) activity.chatLayout.getLayoutParams()).weight, 0);
        activity.addImage.performClick();
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());

        activity.addImage.performClick();
        long now = SystemClock.uptimeMillis();
        activity.contentEdit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
    }
}
