package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Map;

@RunWith(TestHost.Runner.class)
public class CallActivityTest {

    @Test
    public void anUnansweredOutgoingOrderCallAsksForACallBack() throws Exception {
        FakeRest.signIn();
        VcsServer.getInstance().setUserInfo("u1", "alice", "Alice", "");
        try (FakeRest rest = new FakeRest().answer("/vcs/call/back_dial", "{\"code\":200}")) {
            CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
            call.orderId = "o1";
            call.backDial = "1";
            call.roomNo = "r1";
            call.accountId = "u2";
            call.timeoutHangup.run();
            assertTrue(call.isFinishing());
            Map<String, String> form = rest.form("/vcs/call/back_dial");
            assertEquals("o1", form.get("orderId"));
            assertEquals("t1", form.get("token"));
        }
    }
}
