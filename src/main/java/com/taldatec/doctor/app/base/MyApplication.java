package com.taldatec.doctor.app.base;

import android.app.Application;

import com.taldatec.doctor.app.bean.BaseBean;
import com.taldatec.doctor.app.bean.UserInfoBean;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.VideoRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the screens share after login: the account, its request token and the friend ids.
 */
public class MyApplication extends Application {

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
}
