/*
 * Each method builds a fresh HashMap of form fields and hands it to OKHttpNetManager. The private
 * post adds the token from MyApplication, so every method except login needs setUserInfoBean to
 * have run first; otherwise getRequestToken has no userInfoBean to read. The callback's type
 * argument decides which bean Gson builds from the answer, and the result arrives on the main
 * thread.
 */
package com.taldatec.doctor.app.util;

import android.text.TextUtils;

import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.BaseBean;
import com.taldatec.doctor.app.bean.UserInfoBean;
import com.taldatec.doctor.app.bean.group.GroupListBean;
import com.taldatec.doctor.app.bean.group.PersonListBean;
import com.taldatec.doctor.app.bean.message.MsgDataBean;

import java.util.HashMap;
import java.util.List;

/**
 * The REST calls of the screens. Each one is a form post; all but login carry the request token
 * in the field "token". Success is code 200 in the answer.
 */
public class VideoRequest {

    public static void login(String account, String password, HttpCallBack<UserInfoBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        // Goes straight to OKHttpNetManager instead of through post, because no token exists until
        // this answer arrives.
        OKHttpNetManager.getInstance().post(URL.login, params, "", callBack);
    }

    public static void getFriendList(HttpCallBack<PersonListBean> callBack) {
        // An empty map is enough here, since post adds the token field to it.
        post(URL.friendList, new HashMap<>(), callBack);
    }

    public static void addFriend(String friendId, HttpCallBack<BaseBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("friendId", friendId);
        post(URL.addFriend, params, callBack);
    }

    public static void getGroupList(HttpCallBack<GroupListBean> callBack) {
        post(URL.groupList, new HashMap<>(), callBack);
    }

    /**
     * members: account ids, sent comma-separated; the creator becomes the owner.
     */
    public static void createGroup(String name, List<String> members, HttpCallBack<BaseBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        // Three ids a1, a2 and a3 are sent as the single field value "a1,a2,a3".
        params.put("members", TextUtils.join(",", members));
        post(URL.createGroup, params, callBack);
    }

    public static void modifyGroupName(String groupId, String name, HttpCallBack<BaseBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("name", name);
        post(URL.modifyGroupName, params, callBack);
    }

    public static void quitGroup(String groupId, HttpCallBack<BaseBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        post(URL.quitGroup, params, callBack);
    }

    public static void dissolveGroup(String groupId, HttpCallBack<BaseBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        post(URL.dissolveGroup, params, callBack);
    }

    /**
     * A page of history, newest first: type 0 for an account, 1 for a group.
     */
    public static void getMessageData(String targetId, int type, int offset, int limit, HttpCallBack<MsgDataBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("targetId", targetId);
        // Numbers go as decimal text because form fields are strings; offset 0 with limit 20 sends
        // "0" and "20".
        params.put("type", String.valueOf(type));
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        post(URL.messageData, params, callBack);
    }

    /**
     * MyApplication.backDial calls this with a callback whose onSucceed does nothing.
     */
    public static void backDial(String orderId, HttpCallBack<BaseBean> callBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        post(URL.backDial, params, callBack);
    }

    /**
     * Writes the token into the caller's map, so the map passed in gains a token field, and any
     * token value the caller put there is replaced. It uses the same empty tag as login.
     */
    private static void post(String url, HashMap<String, String> params, HttpCallBack<?> callBack) {
        params.put("token", MyApplication.context().getRequestToken());
        OKHttpNetManager.getInstance().post(url, params, "", callBack);
    }
}
