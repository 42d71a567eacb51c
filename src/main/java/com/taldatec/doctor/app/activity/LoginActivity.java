/*
 * Signs a user in and sets up the session through three chained steps: login, then the friend
 * list, then the signalling connection and the main screen. Each step starts from the previous
 * step's callback, so the user info and token are in MyApplication before connect reads them. The
 * friend list step opens MainActivity whether or not it succeeded. It also finishes this activity,
 * so back does not return to login.
 */
package com.taldatec.doctor.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.UserInfoBean;
import com.taldatec.doctor.app.bean.group.PersonBean;
import com.taldatec.doctor.app.bean.group.PersonListBean;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.ToastUtil;
import com.taldatec.doctor.app.util.VideoRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: logs in with account and password. A good login keeps the user info and token in
 * MyApplication, loads the friend ids, connects VcsServer to the signalling server of the
 * settings with MyApplication as its listener, then opens the contacts.
 */
public class LoginActivity extends AppCompatActivity {

    @BindView(R.id.login_account)
    EditText accountEdit;
    @BindView(R.id.login_password)
    EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
    }

    @OnClick(R.id.login_btn)
    public void onClick() {
        String account = accountEdit.getText().toString().trim();
        // The account is trimmed but the password is not, so spaces in the password are kept.
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtil.showShort(this, "请输入账号和密码");
            return;
        }
        VideoRequest.login(account, password, new HttpCallBack<UserInfoBean>() {
            @Override
            public void onSucceed(UserInfoBean bean) {
                // Only code 200 counts as a login; any other code is reported as a wrong account
                // or password.
                if (bean.getCode() == 200) {
                    // Stored before loadFriends, because connect later reads the account and the
                    // token from it.
                    MyApplication.context().setUserInfoBean(bean);
                    loadFriends(account);
                } else {
                    ToastUtil.showShort(LoginActivity.this, "账号或密码错误");
                }
            }

            @Override
            protected void onComplete(boolean success) {
                // Toasts only when success is false; the replies that did arrive were already
                // handled in onSucceed.
                if (!success) {
                    ToastUtil.showShort(LoginActivity.this, "登录失败");
                }
            }
        });
    }

    /**
     * The main screen opens once the friend list has come, or failed to.
     */
    private void loadFriends(String account) {
        VideoRequest.getFriendList(new HttpCallBack<PersonListBean>() {
            @Override
            public void onSucceed(PersonListBean bean) {
                if (bean.getCode() == 200) {
                    // Only the ids are kept here; the contact screens fetch the full list again
                    // themselves.
                    List<String> ids = new ArrayList<>();
                    for (PersonBean person : bean.getData().getItems()) {
                        ids.add(person.getId());
                    }
                    MyApplication.context().setFriendIds(ids);
                }
            }

            @Override
            protected void onComplete(boolean success) {
                // Runs on success or failure, so a failed friend list still connects and opens the
                // contacts, just with no friend ids stored.
                connect(account);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void connect(String account) {
        // Reads the account that login stored; the host, port and signal server id come from
        // resources, and the token is the one kept at login.
        UserInfoBean.AccountBean user = MyApplication.context().getUserInfoBean().getData().getAccount();
        VcsServer vcs = VcsServer.getInstance();
        vcs.init(getApplication());
        vcs.setUserInfo(user.getId(), account, user.getName(), "");
        vcs.start(user.getId(), MyApplication.context().getRequestToken(),
                getResources().getInteger(R.integer.mqtt_port), getString(R.string.mqtt_host),
                getString(R.string.signal_server_id));
        // From here on, MyApplication receives the VcsServer messages.
        vcs.setVcsMsgListener(MyApplication.context());
    }
}
