/*
 * Builds a new group from a typed name and the contacts checked in a list. onCreate wires the back
 * and create buttons to onClick and fills personList from the friend list request. The list's
 * check state is read only when create is pressed, by matching checked positions to indexes of
 * personList. An empty name or no checked member stops with a toast before any request is sent.
 */
package com.taldatec.doctor.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.adapter.PersonAdapter;
import com.taldatec.doctor.app.bean.BaseBean;
import com.taldatec.doctor.app.bean.group.PersonBean;
import com.taldatec.doctor.app.bean.group.PersonListBean;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.ToastUtil;
import com.taldatec.doctor.app.util.VideoRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a group: a name, and members checked in the contact list (a tap checks or unchecks a
 * contact). On success it closes; the group list reloads when it comes back.
 */
public class CreateGroupActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameEdit;
    private ListView contactList;
    private PersonAdapter personAdapter;
    /**
     * The adapter holds this same list, so changes show after notifyDataSetChanged, and list
     * positions are indexes into it.
     */
    private final List<PersonBean> personList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        nameEdit = findViewById(R.id.create_group_name);
        contactList = findViewById(R.id.create_group_contacts);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.create_group_btn).setOnClickListener(this);
        personAdapter = new PersonAdapter(this, personList);
        contactList.setAdapter(personAdapter);
        getContacts();
    }

    private void getContacts() {
        VideoRequest.getFriendList(new HttpCallBack<PersonListBean>() {
            @Override
            public void onSucceed(PersonListBean bean) {
                // Any code other than 200 leaves the list empty with no message.
                if (bean.getCode() == 200) {
                    personList.addAll(bean.getData().getItems());
                    personAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_back) {
            finish();
        } else if (view.getId() == R.id.create_group_btn) {
            createGroup();
        }
    }

    private void createGroup() {
        // Trimmed, so a name of only spaces counts as empty.
        String name = nameEdit.getText().toString().trim();
        List<String> members = new ArrayList<>();
        // Positions that were never checked are absent from this map and read as false.
        SparseBooleanArray checked = contactList.getCheckedItemPositions();
        // Walks personList rather than the map, so each id comes from the row at the same
        // position; for example, rows 0 and 2 checked add the ids of the first and third contacts.
        for (int i = 0; i < personList.size(); i++) {
            if (checked.get(i)) {
                members.add(personList.get(i).getId());
            }
        }
        if (TextUtils.isEmpty(name) || members.isEmpty()) {
            ToastUtil.showShort(this, "请输入群名称并选择群成员");
            return;
        }
        VideoRequest.createGroup(name, members, new HttpCallBack<BaseBean>() {
            @Override
            public void onSucceed(BaseBean bean) {
                // Only code 200 closes the screen; any other code leaves it open without a toast,
                // because onComplete below toasts only when success is false.
                if (bean.getCode() == 200) {
                    ToastUtil.showShort(CreateGroupActivity.this, "创建群组成功");
                    finish();
                }
            }

            @Override
            protected void onComplete(boolean success) {
                if (!success) {
                    ToastUtil.showShort(CreateGroupActivity.this, "创建群组失败");
                }
            }
        });
    }
}
