package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pellalio.vcs.Models;
import com.pellalio.vcs.PacketPeer;
import com.pellalio.vcs.Register;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.adapter.ChatAdapter;
import com.taldatec.doctor.app.bean.message.Message;
import com.taldatec.doctor.app.bean.message.TextMsgBody;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Alice (1001) chats with Carol (1003) in the paging test and with Bob (1002), a PacketPeer, end
 * to end.
 */
public class ChatActivityTest extends TestHost.WithBackend {

    @After
    public void disconnect() {
        // VcsServer.getInstance() is shared by all tests, so it is stopped here to keep one test's
        // connection from carrying into the next.
        VcsServer.getInstance().stop();
        // ButterKnife's click debounce is static: let it re-enable before the next test
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only accountId picks the peer; every peer, Carol too, is opened with an empty avatar and the
     * name "Bob Li".
     */
    private static ChatActivity open(String accountId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("accountId", accountId).putExtra("avatar", "").putExtra("accountName", "Bob Li");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * Prefixes each adapter entry with sent or received; the cast to TextMsgBody means only text
     * messages can be read this way.
     */
    private static String text(ChatActivity activity, int position) {
        Message message = ((ChatAdapter) activity.mRecyclerView.getAdapter()).getData().get(position);
        return (message.isSend() ? "sent " : "received ") + ((TextMsgBody) message.getBody()).getMessage();
    }

    @Test
    public void pullingDownLoadsTheNextPageOnlyAfterAFullOne() throws Exception {
        // Carol's 19 texts, m0 to m18, reach 1001 before Alice signs in, so they are there only as
        // history.
        PacketPeer carol = PacketPeer.mqtt(backend, "carol-chat").register("1003");
        for (int i = 0; i < 19; i++) {
            carol.chat(Models.ImDstType.IDT_Account, "1001", Models.MessageType.MT_Text, "m" + i);
        }
        carol.close();
        TestHost.signIn("alice", "alice123");
        ChatActivity activity = open("1003");
        // The first page holds the 15 newest, m4 to m18, so position 0 is m4 (19 − 15 = 4).
        TestHost.await("the newest page", () -> activity.mRecyclerView.getAdapter().getItemCount() == 15);
        assertEquals("received m4", text(activity, 0));

        // Setting refreshing stands in for a pull gesture; onRefresh then loads the 4 remaining
        // older texts and clears the spinner.
        activity.refreshLayout.setRefreshing(true);
        activity.onRefresh();
        TestHost.await("the older page", () -> activity.mRecyclerView.getAdapter().getItemCount() == 19);
        assertEquals("received m0", text(activity, 0));
        assertFalse(activity.refreshLayout.isRefreshing());

        // The last page held 4, fewer than 15, so this pull loads nothing, and the spinner is
        // already cleared when checked, with no wait.
        activity.refreshLayout.setRefreshing(true);
        activity.onRefresh();
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void aTextReachesThePeerItsReplyShowsAndBothComeBackAsHistory() throws Exception {
        // Logs in through the launcher's screen, so the full login path runs, not just the user
        // info that signIn sets.
        Activity login = TestHost.launch();
        TestHost.logIn(login, "alice", "alice123");
        TestHost.await("the login", login::isFinishing);
        PacketPeer bob = PacketPeer.mqtt(backend, "bob-chat").register("1002");
        ChatActivity activity = open("1002");
        // The send waits until the backend holds 1001 registered under VcsServer's current token.
        TestHost.await("alice's registration", () -> backend.isRegistered("1001", VcsServer.getInstance().getToken()));

        activity.contentEdit.setText("hello bob");
        activity.sendBtn.performClick();
        // Bob takes a CMD_REG_Chat_Notify packet and unwraps its ImBody to check the sender and
        // the text.
        Models.ImBody sent = Register.RegChatNotify.parseFrom(bob.take(Models.Command.CMD_REG_Chat_Notify).getData()).getImBody();
        assertEquals("1001 hello bob", sent.getSrcId() + " " + sent.getMessage());

        // The group message to 2001 goes first; the await for exactly two items shows that it is
        // kept out of this one-to-one chat.
        bob.chat(Models.ImDstType.IDT_Group, "2001", Models.MessageType.MT_Text, "hi cardiology");
        bob.chat(Models.ImDstType.IDT_Account, "1001", Models.MessageType.MT_Text, "hi alice");
        TestHost.await("the reply", () -> activity.mRecyclerView.getAdapter().getItemCount() == 2);
        assertEquals("received hi alice", text(activity, 1));
        bob.close();

        // A fresh activity for 1002 has to rebuild both messages from history, Alice's first.
        ChatActivity again = open("1002");
        TestHost.await("the history", () -> again.mRecyclerView.getAdapter().getItemCount() == 2);
        assertEquals("sent hello bob", text(again, 0));
        assertEquals("received hi alice", text(again, 1));
    }

    @Test
    public void theInputBarSwapsSendAndAddAndKeyboardAndPanel() {
        TestHost.signIn("alice", "alice123");
        ChatActivity activity = open("1002");
        activity.contentEdit.setText("hi");
        assertEquals(View.VISIBLE, activity.sendBtn.getVisibility());
        assertEquals(View.GONE, activity.addImage.getVisibility());
        // A blank " " counts as empty, so the add button returns in place of send.
        activity.contentEdit.setText(" ");
        assertEquals(View.GONE, activity.sendBtn.getVisibility());
        assertEquals(View.VISIBLE, activity.addImage.getVisibility());

        // The first tap opens the add panel; the chat area's weight is 0 at once and becomes 1
        // after 200 ms on the main looper.
        activity.addImage.performClick();
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.addLayout.getVisibility());
        assertEquals(0.0F, ((LinearLayout.LayoutParams) activity.chatLayout.getLayoutParams()).weight, 0);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1.0F, ((LinearLayout.LayoutParams) activity.chatLayout.getLayoutParams()).weight, 0);
        activity.addImage.performClick();
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());

        // The panel is reopened, then a touch-up on the text field closes it.
        activity.addImage.performClick();
        long now = SystemClock.uptimeMillis();
        activity.contentEdit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.GONE, activity.bottomLayout.getVisibility());
    }
}
