/*
 * Shows the members of one group and lets the user add a member as a friend. onCreate reads
 * groupId and the logged-in account id before getGroupPerson posts the token and group id, parses
 * the JSON reply with Gson, flags each member as friend or not, and fills the adapter and title. A
 * child-view tap on a row calls addFriend and disables the tapped view. The friend-id list held by
 * MyApplication is shared state: getGroupPerson reads it to set flags, and addFriend appends to it
 * after a 200 response.
 */
package com.taldatec.doctor.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.google.gson.Gson;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.adapter.GroupPersonAdapter;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.BaseBean;
import com.taldatec.doctor.app.bean.group.GroupPersonBean;
import com.taldatec.doctor.app.bean.group.GroupPersonData;
import com.taldatec.doctor.app.inter.MyCallback;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.OKHttpNetManager;
import com.taldatec.doctor.app.util.ToastUtil;
import com.taldatec.doctor.app.util.URL;
import com.taldatec.doctor.app.util.VideoRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupPersonListActivity extends AppCompatActivity {

    @BindView(R.id.recycle_person_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.person_list_title)
    TextView personListText;

    private String groupId;
    private GroupPersonAdapter mAdapter;
    /**
     * Read once in onCreate and compared with each member id, so the user's own row is flagged as
     * a friend.
     */
    private String mAccountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_person_list);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        groupId = getIntent().getStringExtra("groupId");
        mAccountId = MyApplication.context().getUserInfoBean().getData().getAccount().getId();
        initView();
        getGroupPerson();
    }

    private void initView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new GroupPersonAdapter(this, R.layout.item_group_person, null);
        mRecyclerView.setAdapter(mAdapter);

        //item点击监听
        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes the adapter's current member list, set by getGroupPerson.
                GroupPersonData personData = (GroupPersonData) adapter.getData().get(position);
                addFriend(personData.getId());
                // Disabling the tapped view at once blocks further taps on it while the request is
                // pending, until the list is rebound.
                view.setEnabled(false);
            }
        });
    }

    @OnClick({R.id.img_back})
    public void onClick(View view) {
        if (view.getId() == R.id.img_back) {
            finish();
        }
    }

    private void getGroupPerson() {
        // A fresh list on each call, filled inside the callback and handed to the adapter.
        List<GroupPersonData> personDataList = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        map.put("token", MyApplication.context().getRequestToken());
        map.put("groupId", groupId);
        OKHttpNetManager.getInstance().post(URL.getGroupPerson, map, "", new MyCallback() {
            @Override
            public void onSuccess(String body) {
                GroupPersonBean bean = new Gson().fromJson(body, GroupPersonBean.class);
                // Members are shown only when the parsed code is 0; any other code leaves the list
                // and the title unchanged and shows no message.
                if (bean.getCode() == 0) {
                    for (GroupPersonData data : bean.getData().getList()) {
                        // For example, with the user's id "a", stored friend ids [b] and members
                        // a, b and c, the flags become a true, b true and c false, and the title
                        // shows a count of 3.
                        if (data.getId().equals(mAccountId)) {
                            data.setFriend(true);
                        } else {
                            data.setFriend(MyApplication.context().getFriendIds().contains(data.getId()));
                        }
                        personDataList.add(data);
                    }
                    // The count is the number of members added above, which equals the size of the
                    // list returned by the server.
                    personListText.setText("群成员(" + personDataList.size() + ")");
                    mAdapter.setNewInstance(personDataList);
                }
            }

            @Override
            public void onFailed(Throwable t) {
                ToastUtil.showLong(GroupPersonListActivity.this, "获取群成员失败" + t.getMessage());
            }
        });

    }

    private void addFriend(final String fid) {
        VideoRequest.addFriend(fid,
                new HttpCallBack<BaseBean>() {
                    @Override
                    public void onSucceed(BaseBean bean) {
                        if (bean.getCode() == 200) {
                            // The stored list is copied, extended and set back through the setter
                            // rather than changed in place.
                            List<String> friendIds = new ArrayList<>(MyApplication.context().getFriendIds());
                            friendIds.add(fid);
                            MyApplication.context().setFriendIds(friendIds);
                            ToastUtil.showLong(GroupPersonListActivity.this, "添加成功");
                        }
                    }

                    @Override
                    protected void onComplete(boolean succeed) {
                        // Rebinding enables the button again when the request added no friend.
                        if (!MyApplication.context().getFriendIds().contains(fid)) mAdapter.notifyDataSetChanged();
                    }
                }
        );
    }
}
