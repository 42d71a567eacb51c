/*
 * Runs a group chat screen: it loads the group's members, pages message history from the server
 * into a RecyclerView, appends live messages from MessageManager, and sends text and picked
 * images. onCreate reads the group from the Intent, builds the list and input bar, registers the
 * live-message listener, starts the member request, and registers a receiver for rename or close
 * broadcasts. The first history load is started from the member request's success handler, so the
 * member list is there to supply nicknames and avatars for those rows. Every path that adds a row
 * shares timeTag, so a time header shows only when the formatted time differs from the last row
 * processed.
 */
package com.taldatec.doctor.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.pellalio.vcs.Models;
import com.pellalio.vcs.util.MessageManager;
import com.google.gson.Gson;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.adapter.GroupChatAdapter;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.group.GroupPersonBean;
import com.taldatec.doctor.app.bean.group.GroupPersonData;
import com.taldatec.doctor.app.bean.message.FileDataBean;
import com.taldatec.doctor.app.bean.message.ImageMsgBody;
import com.taldatec.doctor.app.bean.message.Message;
import com.taldatec.doctor.app.bean.message.MessageBean;
import com.taldatec.doctor.app.bean.message.MsgDataBean;
import com.taldatec.doctor.app.bean.message.MsgSendStatus;
import com.taldatec.doctor.app.bean.message.MsgType;
import com.taldatec.doctor.app.bean.message.TextMsgBody;
import com.taldatec.doctor.app.inter.MyCallback;
import com.taldatec.doctor.app.util.HttpCallBack;
import com.taldatec.doctor.app.util.OKHttpNetManager;
import com.taldatec.doctor.app.util.TimeDealWith;
import com.taldatec.doctor.app.util.ToastUtil;
import com.taldatec.doctor.app.util.URL;
import com.taldatec.doctor.app.util.VideoRequest;
import com.taldatec.doctor.app.widget.ChatUIHelper;
import com.taldatec.doctor.app.widget.GlideEngine;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureWindowAnimationStyle;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description: 群聊界面
 */

public class GroupChatActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.nav_group_name)
    TextView navGroupTV;

    @BindView(R.id.group_chat_content_layout)
    LinearLayout chatLayout;

    @BindView(R.id.swipe_group_chat)
    SwipeRefreshLayout refreshLayout;

    @BindView(R.id.recycler_group_chat)
    RecyclerView mRecyclerView;

    @BindView(R.id.group_chat_edit_content)
    EditText contentEdit;

    @BindView(R.id.group_chat_add_icon)
    ImageView addImage;

    @BindView(R.id.group_send_btn)
    Button sendBtn;

    @BindView(R.id.group_bottom_layout)
    RelativeLayout bottomLayout;

    @BindView(R.id.group_llAdd)
    LinearLayout addLayout;

    /**
     * Index of the first message in the next history page; onRefresh advances it by limit before
     * each older page is requested.
     */
    private int offset = 0;
    /**
     * Page size for history requests.
     */
    private final int limit = 15;
    /**
     * Formatted time of the last row given a header decision; it starts empty, so the first row
     * processed always shows its time.
     */
    private String timeTag = "";
    private String groupId;
    private String mAccountId;
    /**
     * Current user's avatar, found in the member list; it stays null until members load, so rows
     * sent before then carry no avatar.
     */
    private String mAvatar;
    private String groupName;
    private String groupOwner;
    private GroupChatAdapter mAdapter;
    /**
     * Filled once from getGroupPerson; rows look up senders here by id for nickname and avatar,
     * and its size goes to the info screen.
     */
    private List<GroupPersonData> personDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanseState) {
        super.onCreate(savedInstanseState);
        setContentView(R.layout.activity_group_chat);
        ButterKnife.bind(this);
        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        groupOwner = getIntent().getStringExtra("groupOwner");
        // Used to mark the user's own history rows as sent and to drop live echoes of the user's
        // own messages.
        mAccountId = MyApplication.context().getUserInfoBean().getData().getAccount().getId();
        initView();
        messageListener();
        getGroupPerson();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.group.handler");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(groupHandler, intentFilter);
    }

    private void initView() {
        navGroupTV.setText(groupName);
        refreshLayout.setColorSchemeResources(R.color.orange_color);
        refreshLayout.setOnRefreshListener(this);
        //RecyclerView初始化
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no data; rows arrive from history, live messages or sends.
        mAdapter = new GroupChatAdapter(this, null);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Message message = (Message) adapter.getData().get(position);
                // Only image rows react to child clicks; they open the full-size view with both
                // the remote URL and the local path, since sent images have a path and received
                // ones a URL.
                if (message.getMsgType() == MsgType.IMAGE) {
                    ImageMsgBody body = (ImageMsgBody) message.getBody();
                    pushBigImageActivity(body.getUrl(), body.getPath());
                }
            }
        });
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The list's bottom edge moves up when its height shrinks, as when the keyboard
                // opens; posting waits for the new layout so the scroll targets the last row at
                // the new size.
                if (bottom < oldBottom) {
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Guards against asking for position -1 on an empty list.
                            if (mAdapter.getItemCount() > 0) {
                                mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        }
                    });
                }
            }
        });
        // Connects the content area, input, send and add buttons, and the add panel to
        // ChatUIHelper.
        ChatUIHelper.with(this)
                .bindContentLayout(chatLayout)
                .bindToSendButton(sendBtn)
                .bindEditText(contentEdit)
                .bindBottomLayout(bottomLayout)
                .bindAddLayout(addLayout)
                .bindToAddButton(addImage);
    }

    /**
     * One handler serves all four clickable views and picks the action by view id.
     */
    @OnClick({R.id.group_send_btn, R.id.img_back, R.id.nav_right_bar, R.id.rlPhoto})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.nav_right_bar:
                pushInfoActivity();
                break;
            case R.id.group_send_btn:
                //send button
                sendTextMessage(contentEdit.getText().toString().trim());
                contentEdit.setText("");
                break;
            case R.id.rlPhoto:
                openPhotoAlbum();
                break;
            default:
                break;
        }
    }

    /**
     * Hands the text to MessageManager first, then adds a local row marked DEFAULT at once,
     * without waiting for any delivery result.
     */
    private void sendTextMessage(String content) {
        MessageManager.getInstance().sendGroupMessage(groupId, content);
        String newChatTime = TimeDealWith.getNewChatTime(System.currentTimeMillis());
        Message message = new Message();
        TextMsgBody body = new TextMsgBody();
        body.setMessage(content);
        message.setBody(body);
        message.setMsgType(MsgType.TEXT);
        message.setAvatar(mAvatar);
        message.setSentStatus(MsgSendStatus.DEFAULT);
        message.setSendTime(newChatTime);
        message.setSend(true);
        // Header rule: if the last row was "10:05" and now is "10:05", no header shows; at "10:06"
        // the header shows and timeTag becomes "10:06".
        if (!timeTag.equals(newChatTime)) {
            timeTag = newChatTime;
            message.setShowTime(true);
        } else {
            message.setShowTime(false);
        }
        mAdapter.addData(message);
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Adds the image row marked SENDING with only the local path and name, then starts the upload
     * that later sets the final status.
     */
    private void sendImageMessage(String fileName, String path) {
        String newChatTime = TimeDealWith.getNewChatTime(System.currentTimeMillis());
        Message message = new Message();
        ImageMsgBody body = new ImageMsgBody();
        body.setName(fileName);
        body.setPath(path);
        message.setBody(body);
        message.setMsgType(MsgType.IMAGE);
        message.setAvatar(mAvatar);
        message.setSentStatus(MsgSendStatus.SENDING);
        message.setSendTime(newChatTime);
        message.setSend(true);
        if (!timeTag.equals(newChatTime)) {
            timeTag = newChatTime;
            message.setShowTime(true);
        } else {
            message.setShowTime(false);
        }
        mAdapter.addData(message);
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
        uploadIMFile(fileName, path, message);
    }

    private void openPhotoAlbum() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(PictureConfig.SINGLE)
                .synOrAsy(false)
                .isCompress(true)//压缩
                .minimumCompressSize(100)//小于此值不压缩
                .setPictureWindowAnimationStyle(PictureWindowAnimationStyle.ofCustomWindowAnimationStyle(
                        R.anim.picture_anim_up_in, R.anim.picture_anim_down_out))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // Single-selection mode, so only the first item is used.
                        LocalMedia media = result.get(0);
                        String path;
                        // The compressed copy is preferred when the picker made one; otherwise the
                        // original file's path is sent.
                        if (media.isCompressed()) {
                            path = media.getCompressPath();
                        } else {
                            path = media.getRealPath();
                        }
                        sendImageMessage(media.getFileName(), path);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    //发送文件
    private void uploadIMFile(String fileName, String path, final Message mMessage) {
        // Only an existing, non-empty file is uploaded; otherwise a toast shows and the row added
        // by sendImageMessage keeps its SENDING status.
        File file = new File(path);
        if (file.exists() && file.length() > 0) {
            // A response code of 200 sends the returned URL to the group and marks the row sent;
            // any other code, or a transport failure, marks it FAILED.
            OKHttpNetManager.getInstance().uploadFile("https://chat-server.example:9000/vcs/chat/upload", file, fileName, new MyCallback() {
                @Override
                public void onSuccess(String json) {
                    FileDataBean bean = new Gson().fromJson(json, FileDataBean.class);
                    if (bean.getCode() == 200) {
                        MessageManager.getInstance().sendGroupImage(groupId, bean.getData().getUrl());
                        updateSentStatus(mMessage, true);
                    } else {
                        updateSentStatus(mMessage, false);
                    }
                }

                @Override
                public void onFailed(Throwable e) {
                    updateSentStatus(mMessage, false);
                }
            });
        } else {
            ToastUtil.showShort(this, "文件不存在");
        }
    }

    private void updateSentStatus(Message mMessage, boolean isSuccess) {
        // The update is posted through a Handler bound to the calling thread's Looper, so it runs
        // after the current callback returns on that thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when no image row matches the name, so row 0 is then redrawn.
                int position = 0;
                ImageMsgBody body = (ImageMsgBody) mMessage.getBody();
                // The status is set on the passed message object itself; the scan below only finds
                // which row to redraw.
                if (isSuccess) {
                    mMessage.setSentStatus(MsgSendStatus.DEFAULT);
                } else {
                    mMessage.setSentStatus(MsgSendStatus.FAILED);
                }
                // Rows match by file name and the scan runs to the end, so the last match wins:
                // two rows named a.jpg at positions 3 and 7 give position 7.
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    Message msg = mAdapter.getData().get(i);
                    if (msg.getMsgType() == MsgType.IMAGE) {
                        ImageMsgBody imgBody = (ImageMsgBody) msg.getBody();
                        if (body.getName().equals(imgBody.getName())) {
                            position = i;
                        }
                    }
                }
                mAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onRefresh() {
        // A full page in the list means older pages may exist: with offset 0 and 15 rows, offset
        // becomes 15 and the next page loads; with only 10 rows the spinner just stops.
        if (mAdapter.getData().size() >= offset + limit) {
            offset = offset + limit;
            initData();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void initData() {
        final List<Message> list = new ArrayList<>();
        VideoRequest.getMessageData(groupId, 1, offset, limit, new HttpCallBack<MsgDataBean>() {
            @Override
            public void onSucceed(MsgDataBean bean) {
                if (bean.getCode() == 200) {
                    // Each item is inserted at the front, so the page ends up in reverse of the
                    // server's order: items A, B, C become C, B, A.
                    for (int i = 0; i < bean.getData().getItems().size(); i++) {
                        MessageBean messageBean = bean.getData().getItems().get(i);
                        // The server's created_at is in seconds; multiplying by 1000L gives
                        // milliseconds in long arithmetic.
                        String newChatTime = TimeDealWith.getNewChatTime(messageBean.getCreated_at() * 1000L);
                        Message message = createMessage(messageBean.getMessage(), messageBean.getType());
                        // Senders not in the member list keep no nickname or avatar.
                        for (GroupPersonData personData : personDataList) {
                            if (personData.getId().equals(messageBean.getSrc_id())) {
                                message.setNickName(personData.getUsername());
                                message.setAvatar(personData.getAvatar());
                                break;
                            }
                        }
                        message.setSentStatus(MsgSendStatus.DEFAULT);
                        message.setSendTime(newChatTime);
                        // A row counts as sent by the user when its sender id equals the logged-in
                        // account id.
                        message.setSend(messageBean.getSrc_id().equals(mAccountId));
                        list.add(0, message);
                    }
                    // Header decisions run in display order after the reversal, continuing from
                    // the current timeTag.
                    for (Message message : list) {
                        if (!timeTag.equals(message.getSendTime())) {
                            timeTag = message.getSendTime();
                            message.setShowTime(true);
                        } else {
                            message.setShowTime(false);
                        }
                    }
                    // The spinner's state tells the two callers apart: a pull-to-refresh prepends
                    // the older page, while the first load appends it and scrolls to the end.
                    if (refreshLayout.isRefreshing()) {
                        mAdapter.addData(0, list);
                        refreshLayout.setRefreshing(false);
                    } else {
                        mAdapter.addData(list);
                        // Skips the scroll for an empty page, which would ask for position -1 on
                        // an empty list.
                        if (list.size() != 0) {
                            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }
                } else {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            protected void onComplete(boolean success) {
                // On a failed request the spinner is stopped so the user can pull again.
                if (!success) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    private void messageListener() {
        MessageManager.getInstance().addMessageCallback(new MessageManager.MessageArrivedListener() {
            @Override
            public void messageArrived(Models.ImBody body) {
                //当群组接收到消息时回调
                if (body.getDstId().equals(groupId) && !body.getSrcId().equals(mAccountId)) {
                    String newChatTime = TimeDealWith.getNewChatTime(body.getCreatedAt() * 1000L);
                    Message message = null;
                    // Text maps to type 1 and picture to type 2, matching the history codes used
                    // by createMessage.
                    if (body.getType() == Models.MessageType.MT_Text) {
                        message = createMessage(body.getMessage(), 1);
                    } else if (body.getType() == Models.MessageType.MT_Picture) {
                        message = createMessage(body.getMessage(), 2);
                    } else {
                        // Only texts and pictures have a row in this list.
                        return;
                    }
                    // The header decision is made before the row is filled in, using the message's
                    // own creation time.
                    if (!timeTag.equals(newChatTime)) {
                        timeTag = newChatTime;
                        message.setShowTime(true);
                    } else {
                        message.setShowTime(false);
                    }
                    for (GroupPersonData personData : personDataList) {
                        if (personData.getId().equals(body.getSrcId())) {
                            message.setNickName(personData.getUsername());
                            message.setAvatar(personData.getAvatar());
                            break;
                        }
                    }
                    // The sender nickname carried by the message replaces any nickname from the
                    // member list; the avatar from the list stays.
                    message.setNickName(body.getSrcNickname());
                    message.setSentStatus(MsgSendStatus.DEFAULT);
                    message.setSendTime(newChatTime);
                    message.setSend(false);
                    mAdapter.addData(message);
                    mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Maps history type codes to rows: 0 and 1 give text, and 2 gives an image or falls back to
     * text; any other code returns a Message with no body or type set.
     */
    private Message createMessage(String content, int type) {
        Message message = new Message();
        if (type == 0 || type == 1) {
            TextMsgBody body = new TextMsgBody();
            body.setMessage(content);
            message.setBody(body);
            message.setMsgType(MsgType.TEXT);
        } else if (type == 2) {
            // Strips every "img[" and "]" from the text, so "img[abc.png]" gives the URL
            // "abc.png".
            if (content.contains("img[")) {
                ImageMsgBody body = new ImageMsgBody();
                body.setUrl(content.replace("img[", "").replace("]", ""));
                message.setBody(body);
                message.setMsgType(MsgType.IMAGE);
            } else if (isUrl(content)) {
                ImageMsgBody body = new ImageMsgBody();
                body.setUrl(content);
                message.setBody(body);
                message.setMsgType(MsgType.IMAGE);
            } else {
                // A type-2 message that is neither wrapped nor a URL is shown as plain text.
                TextMsgBody body = new TextMsgBody();
                body.setMessage(content);
                message.setBody(body);
                message.setMsgType(MsgType.TEXT);
            }
        }
        return message;
    }

    //获取群成员信息
    private void getGroupPerson() {
        HashMap<String, String> params = new HashMap<>();
        // The request carries the session token and the group id.
        params.put("token", MyApplication.context().getRequestToken());
        params.put("groupId", groupId);
        OKHttpNetManager.getInstance().post(URL.getGroupPerson, params, "", new MyCallback() {
            @Override
            public void onSuccess(String json) {
                GroupPersonBean bean = new Gson().fromJson(json, GroupPersonBean.class);
                // This endpoint signals success with code 0, unlike the 200 checked on the history
                // and upload responses.
                if (bean.getCode() == 0) {
                    personDataList.addAll(bean.getData().getList());
                    // History loads only after members arrive; the avatar search below does not
                    // delay it, since history rows do not use mAvatar.
                    initData();
                    for (GroupPersonData personData : personDataList) {
                        if (mAccountId.equals(personData.getId())) {
                            mAvatar = personData.getAvatar();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // On failure only a toast shows, and no history is loaded.
                ToastUtil.showLong(GroupChatActivity.this, "获取群成员失败" + e.getMessage());
            }
        });
    }

    private void pushInfoActivity() {
        Intent intent = new Intent(this, GroupInfoActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupOwner", groupOwner);
        intent.putExtra("groupName", groupName);
        // The member count sent here is the size of the list loaded by getGroupPerson, so it is 0
        // if that request has not succeeded.
        intent.putExtra("personSize", personDataList.size());
        startActivity(intent);
    }

    private void pushBigImageActivity(String url, String path) {
        Intent intent = new Intent(this, BigImageActivity.class);
        intent.putExtra("imageUri", url);
        intent.putExtra("imagePath", path);
        startActivity(intent);
    }

    /**
     * Returns true when java.net.URL accepts the text, which requires a protocol it knows, such as
     * http, and the text names a host. Anything it rejects counts as not a URL.
     */
    private boolean isUrl(String url) {
        try {
            java.net.URL urlObj = new java.net.URL(url);
            // A URL that parses but names no host, such as "file:/x", still returns false.
            return !urlObj.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the listener registration made in messageListener so live arrivals stop updating
        // this closed screen.
        MessageManager.getInstance().removeAllMessageCallback();
        unregisterReceiver(groupHandler);
    }

    private final BroadcastReceiver groupHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carrying a new name renames the screen and keeps the field in step for
            // the info screen; one without a name closes the chat.
            if (intent.hasExtra("groupName")) {
                groupName = intent.getStringExtra("groupName");
                navGroupTV.setText(intent.getStringExtra("groupName"));
            } else {
                finish();
            }
        }
    };
}
