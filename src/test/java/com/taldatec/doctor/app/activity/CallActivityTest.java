package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class CallActivityTest extends TestHost.WithBackend {

    @Test
    public void anUnansweredOutgoingOrderCallAsksForACallBack() {
        TestHost.signIn("alice", "alice123");
        VcsServer.getInstance().setUserInfo("1001", "alice", "Alice Chen", "");
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        call.orderId = "o1";
        call.backDial = "1";
        call.roomNo = "r1";
        call.accountId = "1002";
        call.timeoutHangup.run();
        assertTrue(call.isFinishing());
        TestHost.await("the call-back request", () -> !backend.store.backDials.isEmpty());
        assertEquals(List.of("o1"), backend.store.backDials);
    }
}
