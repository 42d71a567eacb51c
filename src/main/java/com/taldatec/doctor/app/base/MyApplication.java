package com.taldatec.doctor.app.base;

import android.app.Application;
import android.content.Intent;

import com.pellalio.vcs.Models;
import com.pellalio.vcs.Register;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.activity.VideoCallActivity;
import com.taldatec.doctor.app.bean.BaseBean;
import com.taldatec.doctor.app.bean.UserInfoBean;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.VideoRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the screens share after login: the account, its request token and the friend ids.
 * The login registers it with VcsServer, so invites reach the call screen.
 */
public class MyApplication extends Application implements VcsServer.VcsMsgListener {

    private static MyApplication instance;

    private UserInfoBean userInfoBean;
    private List<String> friendIds = new ArrayList<>();

    public static MyApplication context() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public UserInfoBean getUserInfoBean() {
        return userInfoBean;
    }

    /**
     * Set by the login with its answer, which also carries the request token.
     */
    public void setUserInfoBean(UserInfoBean userInfoBean) {
        this.userInfoBean = userInfoBean;
    }

    public String getRequestToken() {
        return userInfoBean.getData().getToken();
    }

    public List<String> getFriendIds() {
        return friendIds;
    }

    public void setFriendIds(List<String> friendIds) {
        this.friendIds = friendIds;
    }

    /**
     * Asks the server to call back the patient of an order whose call went unanswered.
     */
    public void backDial(String orderId) {
        VideoRequest.backDial(orderId, new HttpCallBack<BaseBean>() {
            @Override
            public void onSucceed(BaseBean bean) {

            }
        });
    }

    /**
     * An invite opens the call screen as an incoming call.
     */
    @Override
    public void inviteNotification(String accountId, String accountPortrait, String accountName, String targetId,
                                   String roomNo, String roomName, String roomPwd) {
        Intent intent = new Intent(this, VideoCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isInComingCall", true);
        intent.putExtra("accountId", accountId);
        intent.putExtra("accountName", accountName);
        intent.putExtra("roomNo", roomNo);
        startActivity(intent);
    }

    /**
     * The answer to an invite goes to the call screen of that room, as roomNo and the response's
     * number.
     */
    @Override
    public void inviteConfirmNotification(String roomNo, String receiverId, Models.InviteResponse inviteResponse) {
        Intent intent = new Intent("action.call.handler");
        intent.putExtra("roomNo", roomNo);
        intent.putExtra("response", inviteResponse.getNumber());
        sendBroadcast(intent);
    }

    @Override
    public void waitingUpdate(Register.WaitingAccount account) {
    }

    @Override
    public void waitingBroadcast(Register.WaitingAccount account) {
    }

    @Override
    public void meetingBegin(Register.MeetingBeginNotify event) {
    }
}
