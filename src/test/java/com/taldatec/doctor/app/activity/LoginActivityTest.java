/*
 * Runs the login screen against the test backend. Empty fields are refused at once, and a wrong
 * password is refused after the backend answers. A good login stores the user and friend ids,
 * registers the messaging connection and opens the contacts. After that, an invite from a
 * PacketPeer starts the video call screen. The connection a login starts is stopped after each
 * test.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.pellalio.vcs.Models;
import com.pellalio.vcs.PacketPeer;
import com.pellalio.vcs.Register;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.base.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginActivityTest extends TestHost.WithBackend {

    @After
    public void disconnect() {
        VcsServer.getInstance().stop();
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefused() throws Exception {
        Activity login = TestHost.launch();
        assertEquals(LoginActivity.class, login.getClass());
        // The empty-field check happens before any request, so the toast is there without waiting.
        TestHost.logIn(login, "alice", "");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());

        // Bob's password on Alice's account.
        TestHost.logIn(login, "alice", "bob123");
        TestHost.await("the refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aGoodLoginConnectsAndOpensTheContacts() throws Exception {
        Activity login = TestHost.launch();
        TestHost.logIn(login, "alice", "alice123");
        TestHost.await("the contacts to open", login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Alice Chen", MyApplication.context().getUserInfoBean().getData().getAccount().getName());
        assertEquals(List.of("1002", "1003", "1005"), MyApplication.context().getFriendIds());
        String token = MyApplication.context().getRequestToken();
        // The app registers with the token the login returned.
        TestHost.await("the registration", () -> backend.isRegistered("1001", token));

        PacketPeer bob = PacketPeer.mqtt(backend, "bob-login").register("1002");
        // Bob invites Alice into room r1.
        bob.sendRegister(Models.Command.CMD_REG_INVITE, Register.InviteRequest.newBuilder().setRoomNo("r1").setTargetId("1001").build());
        Intent[] call = new Intent[1];
        // The call screen is started from the application, not from the finished login screen, so
        // the application's shadow is polled; the one-element array lets the lambda keep the
        // intent.
        TestHost.await("the incoming call", () -> (call[0] = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        bob.close();
        assertEquals(VideoCallActivity.class.getName(), call[0].getComponent().getClassName());
        assertEquals("1002", call[0].getStringExtra("accountId"));
    }
}
