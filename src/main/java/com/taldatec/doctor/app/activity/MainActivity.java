/*
 * Shows the server's friend list and opens a pop-up menu with two actions for each tapped row. The
 * list is fetched in onResume, which also does the first load, since onCreate only builds the
 * adapter. Chat passes the contact's id, name and avatar to ChatActivity. A video call starts
 * VideoCallActivity as an outgoing call in a new random room. The group button in the title bar is
 * wired through ButterKnife.
 */
package com.taldatec.doctor.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.adapter.PersonAdapter;
import com.taldatec.doctor.app.bean.PopMenuAction;
import com.taldatec.doctor.app.bean.group.PersonBean;
import com.taldatec.doctor.app.bean.group.PersonListBean;
import com.taldatec.doctor.app.inter.PopActionClickListener;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.VideoRequest;
import com.taldatec.doctor.app.widget.Menu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The screen after login: the contacts, grouped by letter. A tap on a contact offers a chat or a
 * video call with it; the title bar opens the group list.
 */
public class MainActivity extends AppCompatActivity {

    @BindView(R.id.main_contacts)
    ListView contactList;

    private PersonAdapter personAdapter;
    /**
     * The adapter holds this same list, so click positions are indexes into it.
     */
    private final List<PersonBean> personList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        personAdapter = new PersonAdapter(this, personList);
        contactList.setAdapter(personAdapter);
        // The clicked row is passed on as the anchor for the menu.
        contactList.setOnItemClickListener((parent, view, position, id) -> showActions(view, personList.get(position)));
    }

    /**
     * Reloads on every resume, so a friend added in a group's member list shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VideoRequest.getFriendList(new HttpCallBack<PersonListBean>() {
            @Override
            public void onSucceed(PersonListBean bean) {
                if (bean.getCode() == 200) {
                    // Cleared before adding, so each resume replaces the list instead of
                    // appending; a failed or non-200 reply keeps the last list shown.
                    personList.clear();
                    personList.addAll(bean.getData().getItems());
                    personAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void showActions(View row, PersonBean person) {
        Menu menu = new Menu(this, row);
        List<PopMenuAction> list = new ArrayList<>();
        // Each action hides the menu before starting the next screen, and the lambda captures this
        // click's menu and contact.
        list.add(action("发消息", (position, data) -> {
            menu.hide();
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("accountId", person.getId());
            intent.putExtra("accountName", person.getUsername());
            intent.putExtra("avatar", person.getAvatar());
            startActivity(intent);
        }));
        list.add(action("视频通话", (position, data) -> {
            menu.hide();
            Intent intent = new Intent(this, VideoCallActivity.class);
            // A fresh random UUID for every call, so no two outgoing calls share a room name.
            intent.putExtra("roomNo", UUID.randomUUID().toString());
            intent.putExtra("accountId", person.getId());
            intent.putExtra("accountName", person.getUsername());
            intent.putExtra("callType", "video");
            // Marks the call as outgoing, so VideoCallActivity sends the invite and rings instead
            // of showing answer buttons.
            intent.putExtra("isInComingCall", false);
            startActivity(intent);
        }));
        menu.setMenuAction(list);
        menu.show();
    }

    /**
     * Builds one menu entry from a label and its click listener.
     */
    private static PopMenuAction action(String name, PopActionClickListener listener) {
        PopMenuAction action = new PopMenuAction();
        action.setActionName(name);
        action.setActionClickListener(listener);
        return action;
    }

    @OnClick(R.id.main_group_list)
    public void onClick() {
        startActivity(new Intent(this, GroupListActivity.class));
    }
}
