/*
 * Lists groups fetched through VideoRequest.getGroupList and opens a group's chat when a row is
 * tapped. initView anchors a popup Menu on the add icon and gives it a single action that opens
 * CreateGroupActivity. It also sets up a vertical RecyclerView whose adapter starts without data.
 * onResume calls getData every time the screen returns to the foreground, so the list is reloaded
 * after visiting other screens. onClick toggles the menu or closes the screen.
 */
package com.taldatec.doctor.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.adapter.GroupAdapter;
import com.taldatec.doctor.app.bean.PopMenuAction;
import com.taldatec.doctor.app.bean.group.GroupData;
import com.taldatec.doctor.app.bean.group.GroupListBean;
import com.taldatec.doctor.app.inter.PopActionClickListener;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.VideoRequest;
import com.taldatec.doctor.app.widget.Menu;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends AppCompatActivity {

    @BindView(R.id.recycle_group_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.img_add_group)
    ImageView addImageView;

    /**
     * Created in initView; onClick checks it for null before toggling.
     */
    private Menu menu;
    private GroupAdapter groupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        initView();
    }

    private void initView() {
        // The menu is anchored to the add icon, the same view whose click toggles it.
        menu = new Menu(this, addImageView);
        PopActionClickListener listener = new PopActionClickListener() {
            @Override
            public void onActionClick(int position, Object data) {
                Intent intent = new Intent(GroupListActivity.this, CreateGroupActivity.class);
                startActivity(intent);
                menu.hide();
            }
        };
        List<PopMenuAction> list = new ArrayList<>();
        PopMenuAction action = new PopMenuAction();
        action.setActionName("创建群组");
        action.setIconResId(R.drawable.group_icon);
        action.setActionClickListener(listener);
        list.add(action);
        menu.setMenuAction(list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Starts with null data; the list is filled by getData's response.
        groupAdapter = new GroupAdapter(R.layout.item_contact, null);
        mRecyclerView.setAdapter(groupAdapter);
        groupAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The position indexes the adapter's current list, which getData replaces as a
                // whole on each successful load.
                GroupData groupData = (GroupData) adapter.getData().get(position);
                Intent intent = new Intent(GroupListActivity.this, GroupChatActivity.class);
                intent.putExtra("groupId", groupData.getId());
                intent.putExtra("groupName", groupData.getName());
                // The owner's account id travels with the group so later screens can tell owner
                // from member.
                intent.putExtra("groupOwner", groupData.getAccount_id());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    private void getData() {
        VideoRequest.getGroupList(
                new HttpCallBack<GroupListBean>() {
                    @Override
                    public void onSucceed(GroupListBean bean) {
                        if (bean.getCode() == 200) {
                            // A 200 response replaces the entire list; any other code leaves the
                            // previously shown list untouched.
                            groupAdapter.setNewInstance(bean.getData().getItems());
                        }
                    }

                    @Override
                    protected void onComplete(boolean succeed) {

                    }
                }
        );
    }

    @OnClick({R.id.img_back, R.id.img_add_group})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_add_group:
                if (menu == null) {
                    return;
                }
                // Each tap on the add icon flips the menu between shown and hidden.
                if (menu.isShowing()) {
                    menu.hide();
                } else {
                    menu.show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
