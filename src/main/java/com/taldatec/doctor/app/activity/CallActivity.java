/*
 * Base for call screens: it holds the call parameters, speaker helpers and a background thread for
 * call signalling. Subclasses fill roomNo, accountId and the other fields, then send MSG_CALL_*
 * codes to handler. The handler's thread turns them into VcsServer invite or confirm calls, in the
 * order they were sent. timeoutHangup rejects the call, may request a dial-back and closes the
 * screen. onDestroy queues a release message that clears pending work and stops the thread.
 */
package com.taldatec.doctor.app.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.pellalio.vcs.Models;
import com.pellalio.vcs.RoomClient;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.base.MyApplication;

public class CallActivity extends PermissionActivity {
    protected String beginTime;

    protected RoomClient roomClient;
    protected boolean isInComingCall;
    protected AudioManager audioManager;

    /**
     * These codes are what handler switches on. MSG_CALL_END is cleared on release but has no case
     * of its own in handleMessage.
     */
    protected final int MSG_CALL_MAKE_VIDEO = 0;
    protected final int MSG_CALL_MAKE_VOICE = 1;
    protected final int MSG_CALL_ANSWER = 2;
    protected final int MSG_CALL_REJECT = 3;
    protected final int MSG_CALL_END = 4;
    protected final int MSG_CALL_RELEASE_HANDLER = 5;

    protected String callType;
    protected String orderId;
    protected String backDial;
    protected String roomNo;
    protected String accountId;
    protected String accountName;
    protected String doctorId;

    /**
     * Media settings with default values that subclasses can read or change. streamID starts at
     * -1.
     */
    protected int streamID = -1;
    protected int videoW = 640;
    protected int videoH = 480;
    protected int fps = 20;
    protected int bitRate = 900;
    protected int agc = 16000;
    protected int aec = 12;
    protected int sampleRate = 48000;
    protected boolean hardDecoder = true;

    /**
     * Turns the speaker on only when it is off. Nothing happens while audioManager is still null,
     * before onCreate, and any exception is printed rather than thrown.
     */
    protected void openSpeakerOn() {
        try {
            if (audioManager != null) {
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of openSpeakerOn: it turns the speaker off only when it is on, with the same null
     * check and catch.
     */
    protected void closeSpeakerOn() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These sound hooks do nothing here; subclasses override them.
     */
    protected void closeIncomingRing() {
    }

    protected void playIncomingSounds() {
    }

    protected void playOutgoingSounds() {
    }

    /**
     * The empty body means the back key never leaves a call screen, so the screen must end through
     * finish().
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * For a call that timed out: it queues a reject on the call thread, then checks for a
     * dial-back and closes the screen. A copy still pending at release is removed.
     */
    Runnable timeoutHangup = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(MSG_CALL_REJECT);
            updateBackDial();
            CallActivity.this.finish();
        }
    };

    HandlerThread callHandlerThread;

    protected Handler handler;

    /**
     * The thread is started in the constructor so getLooper returns a live looper. As a result
     * handler exists before onCreate, and every message runs off the main thread in the order it
     * was sent.
     */
    public CallActivity() {
        callHandlerThread = new HandlerThread("callHandlerThread");
        callHandlerThread.start();

        handler = new Handler(callHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CALL_MAKE_VIDEO:
                    case MSG_CALL_MAKE_VOICE:
                        // Video and voice invites make the same inviteAcc call. roomNo and
                        // accountId must be set before either message is sent.
                        VcsServer.getInstance().inviteAcc(roomNo, accountId);
                        break;
                    case MSG_CALL_ANSWER:
                        VcsServer.getInstance().inviteConfirm(accountId, roomNo, Models.InviteResponse.IR_Accepted);
                        break;
                    case MSG_CALL_REJECT:
                        VcsServer.getInstance().inviteConfirm(accountId, roomNo, Models.InviteResponse.IR_Rejected);
                        // A reject both answers the invite and closes the activity, whether it
                        // came from a tap or from timeoutHangup.
                        finish();
                        break;
                    case MSG_CALL_RELEASE_HANDLER:
                        // Drops any timeout or call message still queued, then quits the looper.
                        // After this, nothing sent to handler is handled.
                        handler.removeCallbacks(timeoutHangup);
                        handler.removeMessages(MSG_CALL_MAKE_VIDEO);
                        handler.removeMessages(MSG_CALL_MAKE_VOICE);
                        handler.removeMessages(MSG_CALL_ANSWER);
                        handler.removeMessages(MSG_CALL_REJECT);
                        handler.removeMessages(MSG_CALL_END);
                        callHandlerThread.quit();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate, so audioManager is already set while the superclass's
        // onCreate runs.
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        super.onCreate(savedInstanceState);
    }

    /**
     * A dial-back is requested only for an outgoing call that has an orderId and a backDial of
     * "1". backDial must be non-null whenever orderId is non-empty, since equals is called on it.
     */
    protected void updateBackDial() {
        if (!TextUtils.isEmpty(orderId)) {
            if (backDial.equals("1") && !isInComingCall) {
                MyApplication.context().backDial(orderId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The release goes through the queue, so messages sent before it are handled first, then
        // the thread stops.
        handler.sendEmptyMessage(MSG_CALL_RELEASE_HANDLER);
        super.onDestroy();
    }
}
