/*
 * Shows one group's name and member count and lets the current user act on the group according to
 * ownership. onCreate reads the group id, owner id, name and member count from the launching
 * Intent, and initView then compares the owner id with the logged-in account id. The owner gets
 * the dissolve button and renaming, and anyone else gets the exit button. onClick routes taps:
 * exit and dissolve open a confirmation dialog that calls groupHandler, the title row opens a
 * PopupInputCard that calls modifyGroupName, and the member row opens GroupPersonListActivity. A
 * successful rename, exit or dissolve sends the "action.group.handler" broadcast.
 */
package com.taldatec.doctor.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.BaseBean;
import com.taldatec.doctor.app.inter.MyCallback;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.OKHttpNetManager;
import com.taldatec.doctor.app.util.ToastUtil;
import com.taldatec.doctor.app.util.URL;
import com.taldatec.doctor.app.util.VideoRequest;
import com.taldatec.doctor.app.widget.PopupInputCard;
import com.taldatec.doctor.app.widget.TempDialog;

import java.util.HashMap;

public class GroupInfoActivity extends AppCompatActivity {

    @BindView(R.id.group_info_name)
    TextView groupNameText;
    @BindView(R.id.group_info_person_num)
    TextView personNumText;
    @BindView(R.id.group_exit_button)
    TextView exitText;
    @BindView(R.id.group_dissolve_button)
    TextView dissolveText;
    @BindView(R.id.info_title_layout)
    LinearLayout infoTitleLayout;

    /**
     * Group id from the Intent, used by every request here and passed on to the member list
     * screen.
     */
    private String groupId;
    private String groupOwner;
    /**
     * Kept in step with the last successful rename, so the rename popup always opens pre-filled
     * with the current name.
     */
    private String groupName;
    private int personSize;
    /**
     * True only when the logged-in account owns the group; it gates the rename popup.
     */
    private boolean showPopupView;
    private PopupInputCard popupInputCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        groupId = getIntent().getStringExtra("groupId");
        groupOwner = getIntent().getStringExtra("groupOwner");
        groupName = getIntent().getStringExtra("groupName");
        // Falls back to 0 when the extra is absent, so the label then reads "0" followed by the
        // unit suffix.
        personSize = getIntent().getIntExtra("personSize", 0);
        initView();
    }

    private void initView() {
        groupNameText.setText(groupName);
        personNumText.setText(personSize + "人");
        //判断是否解散或退出
        if (MyApplication.context().getUserInfoBean().getData().getAccount().getId().equals(groupOwner)) {
            dissolveText.setVisibility(View.VISIBLE);
            exitText.setVisibility(View.GONE);
            showPopupView = true;
        } else {
            exitText.setVisibility(View.VISIBLE);
            dissolveText.setVisibility(View.GONE);
            showPopupView = false;
        }
        // One popup instance is created here and reused; its title, content and callback are set
        // again on every title tap.
        popupInputCard = new PopupInputCard(this);
    }

    @OnClick({R.id.img_back, R.id.group_exit_button, R.id.group_dissolve_button, R.id.info_title_layout, R.id.info_group_person})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.group_exit_button:
                showTempDialog("您确认退出该群？");
                break;
            case R.id.group_dissolve_button:
                showTempDialog("您确认解散该群？");
                break;
            case R.id.info_title_layout:
                // Non-owners tapping the title row get no response, because showPopupView is false
                // for them.
                if (showPopupView) {
                    popupInputCard.setTitle("修改群名称");
                    popupInputCard.setContent(groupName);
                    // The text entered in the popup is handed unchanged to modifyGroupName.
                    popupInputCard.setOnPositive(result -> modifyGroupName(result));
                    popupInputCard.show(infoTitleLayout, Gravity.BOTTOM);
                }
                break;
            case R.id.info_group_person:
                Intent intent = new Intent(this, GroupPersonListActivity.class);
                intent.putExtra("groupId", groupId);
                startActivity(intent);
                break;
        }
    }

    /**
     * title is only the prompt text. The action is chosen by which button is visible, not by the
     * text.
     */
    private void showTempDialog(String title) {
        // The dialog can be dismissed with back or by touching outside it, and dismissing it sends
        // no request. The cancel handler is empty for the same reason.
        new TempDialog(this).builder()
                .setCancelable(true)
                .setCancelOutside(true)
                .setTitle(title)
                .setDialogWidth(0.75f)
                .setPositiveButton(getString(R.string.confirm_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //退出群
                        if (exitText.getVisibility() == View.VISIBLE) {
                            // The type 1 and type 2 codes match groupHandler's branches. initView
                            // makes exactly one of the two buttons visible, so only one branch can
                            // apply.
                            groupHandler(1);
                        } else if (dissolveText.getVisibility() == View.VISIBLE) {
                            groupHandler(2);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    /**
     * Renames the group on the server. Only on a 200 code does the screen broadcast the new name,
     * update the label and update groupName. onComplete shows the failure toast whenever succeed
     * is false.
     */
    private void modifyGroupName(String result) {
        VideoRequest.modifyGroupName(groupId, result,
                new HttpCallBack<BaseBean>() {
                    @Override
                    public void onSucceed(BaseBean bean) {
                        if (bean.getCode() == 200) {
                            Intent intent = new Intent("action.group.handler");
                            intent.putExtra("groupName", result);
                            sendBroadcast(intent);
                            groupNameText.setText(result);
                            groupName = result;
                            ToastUtil.showLong(MyApplication.context(), "修改群名称成功");
                        }
                    }

                    @Override
                    protected void onComplete(boolean succeed) {
                        if (!succeed) {
                            ToastUtil.showLong(MyApplication.context(), "修改群名称失败");
                        }
                    }
                }
        );
    }

    /**
     * Type 1 quits the group, and any other value dissolves it. Quitting finishes the screen right
     * after a 200 response, while dissolving waits for updateGroupInfo's request to return before
     * finishing.
     */
    private void groupHandler(final int type) {
        if (type == 1) {
            VideoRequest.quitGroup(groupId,
                    new HttpCallBack<BaseBean>() {
                        @Override
                        public void onSucceed(BaseBean bean) {
                            if (bean.getCode() == 200) {
                                Intent intent = new Intent("action.group.handler");
                                sendBroadcast(intent);
                                ToastUtil.showLong(MyApplication.context(), "已退出该群");
                                finish();
                            }
                        }

                        @Override
                        protected void onComplete(boolean succeed) {

                        }
                    }
            );
        } else {
            VideoRequest.dissolveGroup(groupId,
                    new HttpCallBack<BaseBean>() {
                        @Override
                        public void onSucceed(BaseBean bean) {
                            if (bean.getCode() == 200) {
                                Intent intent = new Intent("action.group.handler");
                                sendBroadcast(intent);
                                ToastUtil.showLong(MyApplication.context(), "已解散该群");
                                // The current account's name is sent as messId, together with type
                                // "2".
                                updateGroupInfo(groupId,
                                        MyApplication.context().getUserInfoBean().getData().getAccount().getName(), "2");
                            }
                        }

                        @Override
                        protected void onComplete(boolean succeed) {

                        }
                    }
            );
        }
    }

    /**
     * Posts groupId, messId and type as a string map to URL.updateGroupInfo. Both callbacks finish
     * the activity, so the screen closes after a dissolve whether or not this request succeeds.
     */
    private void updateGroupInfo(String groupId, String messId, String type) {
        HashMap<String, String> map = new HashMap<>();
        map.put("groupId", groupId);
        map.put("messId", messId);
        map.put("type", type);
        OKHttpNetManager.getInstance().post(URL.updateGroupInfo, map, "", new MyCallback() {
            @Override
            public void onSuccess(String body) {
                finish();
            }

            @Override
            public void onFailed(Throwable t) {
                finish();
            }
        });
    }
}
