/*
 * Runs either end of a one-to-one call on a single screen. Intent extras fill the call fields
 * inherited from CallActivity, and the direction picks how the call starts. An outgoing call posts
 * MSG_CALL_MAKE_VIDEO to the handler, rings and arms timeoutHangup; an incoming one shows answer
 * and refuse and plays the ringtone. Joining builds and opens a RoomClient and shows my camera in
 * mainSurfaceView, after which roomEvent receives the peer's stream once it enters and hangs up
 * when it leaves. onDestroy removes the receiver, ring, room and GL views.
 */
package com.taldatec.doctor.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.ButterKnife;

import com.norbeza.android.ikPlayer.VcsPlayerGlSurfaceView;
import com.pellalio.vcs.Models;
import com.pellalio.vcs.RoomClient;
import com.pellalio.vcs.RoomEvent;
import com.pellalio.vcs.RoomServer;
import com.pellalio.vcs.VcsServer;
import com.pellalio.vcs.impl.DownstreamLevelImpl;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.UserInfoBean;

/**
 * A one-to-one video call. Outgoing: invites the peer and rings until the answer comes through
 * MyApplication's "action.call.handler" broadcast, or the timeout rejects it. Incoming: answer or
 * refuse. Once answered, both sides meet in the room named roomNo: my camera in the main view, the
 * peer's video in the other.
 */
public class VideoCallActivity extends CallActivity {

    /**
     * How long an outgoing invite rings before timeoutHangup.
     */
    private static final long CALL_TIMEOUT = 60 * 1000;

    VcsPlayerGlSurfaceView mainSurfaceView;
    VcsPlayerGlSurfaceView otherSurfaceView;
    TextView callStateTextView;
    Chronometer chronometer;
    TextView nickTextView;
    LinearLayout videoControlLayout;
    ImageView mute;
    ImageView handsFree;
    LinearLayout comingBtnContainer;
    Button hangupBtn;
    Button answerBtn;
    Button refuseBtn;
    AppCompatImageView mineImage;
    AppCompatImageView otherImage;

    /**
     * Only the incoming ring; playIncomingSounds sets it and closeIncomingRing stops and clears
     * it, so calling the stop a second time does nothing.
     */
    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        Intent intent = getIntent();
        // callHandler compares each broadcast's room name with this value.
        roomNo = intent.getStringExtra("roomNo");
        accountId = intent.getStringExtra("accountId");
        accountName = intent.getStringExtra("accountName");
        callType = intent.getStringExtra("callType");
        orderId = intent.getStringExtra("orderId");
        backDial = intent.getStringExtra("backDial");
        doctorId = intent.getStringExtra("doctorId");
        isInComingCall = intent.getBooleanExtra("isInComingCall", false);
        nickTextView.setText(accountName);
        // Registered for incoming calls too, so a caller withdrawing its invite closes this
        // screen; it is unregistered in onDestroy.
        registerReceiver(callHandler, new IntentFilter("action.call.handler"));
        if (isInComingCall) {
            callStateTextView.setText(R.string.call_incoming);
            comingBtnContainer.setVisibility(View.VISIBLE);
            hangupBtn.setVisibility(View.GONE);
            playIncomingSounds();
        } else {
            callStateTextView.setText(R.string.call_ringing);
            // The invite is sent through the handler, and the answer arrives later in callHandler.
            handler.sendEmptyMessage(MSG_CALL_MAKE_VIDEO);
            playOutgoingSounds();
            // Armed only for outgoing calls; callHandler removes it on acceptance, so a call
            // accepted within 60 000 ms does not time out.
            handler.postDelayed(timeoutHangup, CALL_TIMEOUT);
        }
    }

    /**
     * The answer to an invite of this room: from the peer to my invite, or the caller withdrawing
     * its invite to me.
     */
    private final BroadcastReceiver callHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for any other room return here, so another call's answer cannot act on
            // this one.
            if (!intent.getStringExtra("roomNo").equals(roomNo)) {
                return;
            }
            // A missing response reads as -1, which is not IR_Accepted_VALUE, so it closes the
            // screen like a refusal.
            if (intent.getIntExtra("response", -1) == Models.InviteResponse.IR_Accepted_VALUE) {
                handler.removeCallbacks(timeoutHangup);
                joinRoom();
            } else {
                finish();
            }
        }
    };

    void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_mute:
                mute.setSelected(!mute.isSelected());
                // Selected means muted: the first tap selects the button, which picks DS_Closed
                // and stops sending audio, and a second tap sends DS_Active again.
                roomClient.enableSendAudio(mute.isSelected() ? Models.DeviceState.DS_Closed : Models.DeviceState.DS_Active);
                break;
            case R.id.video_hands_free:
                handsFree.setSelected(!handsFree.isSelected());
                // Selected means the speaker is on.
                if (handsFree.isSelected()) {
                    openSpeakerOn();
                } else {
                    closeSpeakerOn();
                }
                break;
            case R.id.video_hangup_btn:
                hangUp();
                break;
            case R.id.video_answer_btn:
                closeIncomingRing();
                // The answer is sent and the room joined at once; the caller joins when its own
                // callHandler sees the acceptance.
                handler.sendEmptyMessage(MSG_CALL_ANSWER);
                comingBtnContainer.setVisibility(View.GONE);
                hangupBtn.setVisibility(View.VISIBLE);
                joinRoom();
                break;
            case R.id.video_refuse_btn:
                closeIncomingRing();
                handler.sendEmptyMessage(MSG_CALL_REJECT);
                break;
        }
    }

    /**
     * Leaves the room, or withdraws the invite while it still rings, and closes the screen.
     */
    private void hangUp() {
        // roomClient is set only by joinRoom, so null means the call was never answered and only
        // the invite needs cancelling.
        if (roomClient != null) {
            roomClient.close();
            roomClient = null;
        } else {
            // Posted to the handler, so it runs later; finish below does not wait for it.
            handler.post(() -> VcsServer.getInstance().callCancel(roomNo, accountId));
        }
        finish();
    }

    /**
     * Enters the room as the logged-in account, with signalling over the login's MQTT connection.
     */
    private void joinRoom() {
        callStateTextView.setText(R.string.call_joining);
        videoControlLayout.setVisibility(View.VISIBLE);
        UserInfoBean.AccountBean me = MyApplication.context().getUserInfoBean().getData().getAccount();
        // The account id must be numeric, because parseInt throws on anything else.
        roomClient = new RoomClient(this, Integer.parseInt(me.getId()));
        roomClient.setAccount(me.getId(), me.getId(), me.getName(), me.getName(), "");
        // Uses the token VcsServer obtained at login, so the room runs under the same session.
        roomClient.setRoom(roomNo, VcsServer.getInstance().getToken());
        roomClient.setStreamAddr(getString(R.string.stream_host), getResources().getInteger(R.integer.stream_port));
        roomClient.setMqttServerId(getString(R.string.signal_server_id));
        // Video size, frame rate, bit rate, audio and decoder settings come from fields inherited
        // from CallActivity.
        roomClient.setVideoOutput(videoW, videoH, fps, bitRate);
        roomClient.setAgcAec(agc, aec);
        roomClient.setAudioSampleRate(sampleRate);
        roomClient.useHwDecoder(hardDecoder);
        roomClient.setRoomEvent(roomEvent);
        // Downstream quality 0 (good) to 3 shows as 4 to 1 bars.
        roomClient.setDownstreamLevelEvent(new DownstreamLevelImpl() {
            @Override
            public void onDownstreamLevel(int level) {
                // For example, level 1 sets image level 3.
                otherImage.setImageLevel(4 - level);
            }

            @Override
            public void onAverageLrd(float averageLrd) {
            }
        });
        // The client is opened before the camera, which then draws my preview into
        // mainSurfaceView.
        roomClient.open();
        roomClient.openCamera(mainSurfaceView);
    }

    private final RoomEvent roomEvent = new RoomEvent() {
        @Override
        public void onNotifyEnter(Models.Account account) {
            // Other accounts entering are ignored; only the peer named by accountId starts
            // reception.
            if (account.getId().equals(accountId)) {
                streamID = account.getStreamId();
                // The peer's audio and video are received only from this point, using the stream
                // id it entered with.
                roomClient.enableRecv(streamID, true, true);
                callStateTextView.setText(R.string.call_in_call);
                // The call timer counts from the peer's entry, not from pressing answer.
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            }
        }

        @Override
        public void onNotifyExit(Models.Account account) {
            if (account.getId().equals(accountId)) {
                chronometer.stop();
                // The peer leaving ends the call on this side too.
                hangUp();
            }
        }

        @Override
        public void onFrame(byte[] y, byte[] u, byte[] v, int width, int height,
                            int dataType, int clientId, int videoHandle, int type) {
            // Every frame that arrives is drawn in otherSurfaceView; clientId and type are not
            // checked.
            otherSurfaceView.update(y, u, v, width, height);
        }

        /**
         * Upload quality as my account's net level: 4 (best) to 1, 0 while nothing gets through.
         */
        @Override
        public void onSendInfo(String message) {
            mineImage.setImageLevel(roomClient.getAccount().getNetLevel());
        }

        // None of the remaining events has any effect on this screen.
        @Override
        public void onXBitrate(int bitrate, int streamId) {
        }

        @Override
        public void onRecvStatus(int res, int resType) {
        }

        @Override
        public void onRecvInfo(String message) {
        }

        @Override
        public void onEnter(int id) {
        }

        @Override
        public void onExit(int id) {
        }

        @Override
        public void onTestSpeed(String message) {
        }

        @Override
        public void onNotifyKickOut(String account) {
        }

        @Override
        public void onNotifyAccount(Models.Account account) {
        }

        @Override
        public void onNotifyRoom(Models.Room room) {
        }

        @Override
        public void onNotifyStreamChanged(RoomServer.StreamNotify notify) {
        }

        @Override
        public void onNotifyChat(RoomServer.ChatNotify notify) {
        }

        @Override
        public void onNotifyBegin(String account) {
        }

        @Override
        public void onNotifyEnd(String account) {
        }

        @Override
        public void onNotifyHostCtrlStream(RoomServer.HostCtrlStreamNotify notify) {
        }

        @Override
        public void onNotifyMyAccount(RoomServer.MyAccountNotify notify) {
        }

        @Override
        public void onNotifyPassThough(RoomServer.PassthroughNotify notify) {
        }

        @Override
        public void onNotifyHandUp(RoomServer.HandUpNotify notify) {
        }
    };

    @Override
    protected void playIncomingSounds() {
        // The device's default ringtone; getRingtone can return null, and then nothing plays.
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    @Override
    protected void closeIncomingRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainSurfaceView.onResume();
        otherSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        // The views pause before super.onPause, the reverse of the order used in onResume.
        mainSurfaceView.onPause();
        otherSurfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After this, late answers for this room are no longer received.
        unregisterReceiver(callHandler);
        closeIncomingRing();
        // Leaves the room when the screen closes some way other than hangUp, such as the back key.
        if (roomClient != null) {
            roomClient.close();
            roomClient = null;
        }
        // The GL views are destroyed last, after the room that feeds them has closed.
        mainSurfaceView.onDestroy();
        otherSurfaceView.onDestroy();
        super.onDestroy();
    }
}
