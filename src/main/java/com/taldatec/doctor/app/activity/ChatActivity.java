/*
 * One-to-one chat screen between the signed-in account and the partner passed in the intent. It
 * pages stored history from VideoRequest into a ChatAdapter and appends live messages from
 * MessageManager that the partner sent to this account. Text is sent directly; pictures are sent
 * only after they are uploaded. Rows from every one of these paths pass through the shared
 * timeTag, so a time label shows only when a row's formatted time differs from the last label.
 * Tapping an image row opens BigImageActivity.
 */
package com.taldatec.doctor.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.taldatec.doctor.app.adapter.ChatAdapter;
import com.taldatec.doctor.app.base.MyApplication;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    @BindView(R.id.chat_account_name)
    TextView titleText;
    @BindView(R.id.swipe_chat)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.recycler_chat)
    RecyclerView mRecyclerView;
    @BindView(R.id.chat_content_layout)
    LinearLayout chatLayout;
    @BindView(R.id.bottom_layout)
    RelativeLayout bottomLayout;
    @BindView(R.id.llAdd)
    LinearLayout addLayout;
    @BindView(R.id.chat_edit_content)
    EditText contentEdit;
    @BindView(R.id.send_btn)
    Button sendBtn;
    @BindView(R.id.chat_add_icon)
    ImageView addImage;

    private ChatAdapter mAdapter;
    /**
     * accountId is the chat partner from the intent and mAccountId is the signed-in account.
     * History rows whose source equals mAccountId are shown as sent.
     */
    private String accountId, mAccountId;
    private String personAvatar;

    /**
     * Paging state: offset grows by limit on each pull-down. timeTag holds the last formatted time
     * that got a label.
     */
    private int offset = 0;
    private final int limit = 15;
    private String timeTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        ButterKnife.bind(this);

        getWindow().setStatusBarColor(Color.rgb(65, 53, 55));
        accountId = getIntent().getStringExtra("accountId");

        personAvatar = getIntent().getStringExtra("avatar");
        // The application must already hold the signed-in user's info. It is read before initData
        // because history rows compare their source to it.
        mAccountId = MyApplication.context().getUserInfoBean().getData().getAccount().getId();

        // initView must run before initData, because initData adds rows to the adapter created in
        // initView.
        initView();
        initData();
        messageListener();
    }

    private void initView() {
        titleText.setText(getIntent().getStringExtra("accountName"));

        refreshLayout.setColorSchemeResources(R.color.orange_color); //设置下拉刷新圆圈的颜色
        refreshLayout.setOnRefreshListener(this::onRefresh);

        //Recyclerview组合Adapter
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter starts with no data. Rows are added later by initData, by the send methods
        // and by messageListener.
        mAdapter = new ChatAdapter(this, null);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only image rows react. A sent image carries a local path and a received one only
                // a url, and BigImageActivity uses the path first when it has one.
                Message mMessage = (Message) adapter.getData().get(position);
                if (mMessage.getMsgType() == MsgType.IMAGE) {

                    ImageMsgBody mBody = (ImageMsgBody) mMessage.getBody();
                    String imageUri = mBody.getUrl();
                    String imagePath = mBody.getPath();

                    //跳转大图显示已接收图片
                    pushBigImageActivity(imageUri, imagePath);
                }
            }
        });

        //用于RecyclerView键盘的隐藏显示
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom means the list got shorter, as when the soft keyboard opens.
                // The scroll is posted so it runs after the new layout and keeps the last row
                // visible.
                if (bottom < oldBottom) {
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter.getItemCount() > 0) {
                                mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        }
                    });
                }
            }
        });

        ChatUIHelper.with(ChatActivity.this)
                .bindContentLayout(chatLayout)
                .bindToSendButton(sendBtn)
                .bindEditText(contentEdit)
                .bindBottomLayout(bottomLayout)
                .bindAddLayout(addLayout)
                .bindToAddButton(addImage);

    }

    @OnClick({R.id.img_back, R.id.send_btn, R.id.rlPhoto})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.send_btn:
                // The text is trimmed before sending and the box is cleared afterwards. Without a
                // partner id nothing is sent.
                if (!TextUtils.isEmpty(accountId)) {
                    //发送信息
                    sendTextMessage(contentEdit.getText().toString().trim());
                    contentEdit.setText("");
                } else {
                    ToastUtil.showShort(this, "无法获取聊天对象");
                }
                break;
            case R.id.rlPhoto:
                if (!TextUtils.isEmpty(accountId)) {
                    openPhotoAlbum();
                } else {
                    ToastUtil.showShort(this, "无法获取聊天对象");
                }
                break;
        }
    }

    private void sendTextMessage(String message) {
        // The text goes to MessageManager first. The local row is then added as DEFAULT and never
        // gets a later status update.
        MessageManager.getInstance().sendMessage(accountId, message);

        String time = TimeDealWith.getNewChatTime(System.currentTimeMillis());

        Message mMessage = new Message();

        TextMsgBody body = new TextMsgBody();
        body.setMessage(message);

        mMessage.setBody(body);
        mMessage.setMsgType(MsgType.TEXT);
        mMessage.setSentStatus(MsgSendStatus.DEFAULT);
        mMessage.setSendTime(time);
        mMessage.setSend(true);

        // For example, when two messages in a row format to the same time string, only the first
        // gets a label. timeTag is also shared with history and incoming rows.
        if (!timeTag.equals(time)) {
            timeTag = time;
            mMessage.setShowTime(true);
        } else {
            mMessage.setShowTime(false);
        }
        mAdapter.addData(mMessage);
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
    }

    private void sendImageMessage(String name, String path) {

        String time = TimeDealWith.getNewChatTime(System.currentTimeMillis());

        Message mMessage = new Message();

        ImageMsgBody body = new ImageMsgBody();
        body.setName(name);
        body.setPath(path);

        mMessage.setBody(body);
        mMessage.setMsgType(MsgType.IMAGE);
        // Image rows start as SENDING and change only through updateSentStatus once the upload
        // ends.
        mMessage.setSentStatus(MsgSendStatus.SENDING);
        mMessage.setSendTime(time);
        mMessage.setSend(true);

        if (!timeTag.equals(time)) {
            timeTag = time;
            mMessage.setShowTime(true);
        } else {
            mMessage.setShowTime(false);
        }
        mAdapter.addData(mMessage);
        mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);

        //上传照片
        uploadIMFile(name, path, mMessage);
    }

    //相册
    private void openPhotoAlbum() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(PictureConfig.SINGLE)
                .synOrAsy(false)
                .isCompress(true)
                .minimumCompressSize(100)
                .setPictureWindowAnimationStyle(PictureWindowAnimationStyle.ofCustomWindowAnimationStyle(R.anim.picture_anim_up_in, R.anim.picture_anim_down_out))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        LocalMedia image = result.get(0);

                        String imagePath;
                        // The compressed copy is preferred when the picker made one; otherwise the
                        // original path is used.
                        if (image.isCompressed()) {
                            imagePath = image.getCompressPath();
                        } else {
                            imagePath = image.getRealPath();
                        }

                        String imageName = image.getFileName();

                        //发送图片
                        sendImageMessage(imageName, imagePath);

                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    //文件上传
    private void uploadIMFile(String filename, String filepath, Message mMessage) {
        File file = new File(filepath);

        // For a missing or zero-length file only a toast is shown, and the row added by
        // sendImageMessage stays SENDING.
        if (file.exists() && file.length() > 0) {

            OKHttpNetManager.getInstance().uploadFile("https://video.example:9000/vcs/chat/upload", file, filename, new MyCallback() {
                @Override
                public void onSuccess(String callBackMessage) {
                    FileDataBean bean = new Gson().fromJson(callBackMessage, FileDataBean.class);
                    // The partner receives the url returned by the upload, not the local path. On
                    // code 200 the image is sent, then the row is marked sent.
                    if (bean.getCode() == 200) {
                        MessageManager.getInstance().sendImage(accountId, bean.getData().getUrl());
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
            ToastUtil.showShort(ChatActivity.this, "文件不存在");
        }
    }

    private void updateSentStatus(Message mMessage, boolean status) {

        // new Handler() binds to the Looper of the calling thread. updateSentStatus must therefore
        // be called from a thread that has one, and the row update runs on that thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ImageMsgBody data = (ImageMsgBody) mMessage.getBody();
                int index = 0;
                // The passed Message object itself is changed; the loop below only finds which
                // position to refresh.
                if (status) {
                    mMessage.setSentStatus(MsgSendStatus.DEFAULT);
                } else {
                    mMessage.setSentStatus(MsgSendStatus.FAILED);

                }
                // Rows match by image name and the last match wins. For example, with two images
                // named a.jpg the higher position is refreshed. If nothing matches, index stays 0
                // and the first row is refreshed. data.getName() must be non-null.
                for (int i = 0; i < mAdapter.getData().size(); i++) {
                    Message message = mAdapter.getData().get(i);
                    if (message.getMsgType() == MsgType.IMAGE) {
                        ImageMsgBody mbody = (ImageMsgBody) message.getBody();
                        if (data.getName().equals(mbody.getName())) {
                            index = i;
                        }
                    }
                }
                mAdapter.notifyItemChanged(index);
            }
        });
    }

    //下拉
    @Override
    public void onRefresh() {
        // Older history is requested only when the adapter holds at least offset + limit rows.
        // With limit 15 and offset 0, 15 rows move offset to 15 and fetch the next page, while 12
        // rows just stop the spinner. Rows sent or received in this session count too.
        if (mAdapter.getData().size() >= (offset + limit)) {
            offset = offset + limit;
            initData();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void initData() {
        List<Message> mList = new ArrayList<>();

        VideoRequest.getMessageData(accountId, 0, offset, limit, new HttpCallBack<MsgDataBean>() {
            @Override
            public void onSucceed(MsgDataBean data) {
                if (data.getCode() == 200) {

                    for (int i = 0; i < data.getData().getItems().size(); i++) {
                        MessageBean dataBean = data.getData().getItems().get(i);

                        //聊天时间
                        String time = TimeDealWith.getNewChatTime(dataBean.getCreated_at() * 1000L);

                        Message mMessage = createMessage(dataBean.getMessage(), dataBean.getType());
                        mMessage.setAvatar(personAvatar);
                        mMessage.setSentStatus(MsgSendStatus.DEFAULT);
                        mMessage.setSendTime(time);
                        // getSrc_id() must be non-null, since equals is called on it.
                        mMessage.setSend(dataBean.getSrc_id().equals(mAccountId));

                        // Inserting each item at index 0 reverses the page, so mList holds the
                        // items in the opposite order to the server's list.
                        mList.add(0, mMessage);
                    }

                    // Labels are set after the list is built, in display order, so each page
                    // continues from the timeTag left by earlier rows.
                    for (Message mMessage : mList) {
                        if (!timeTag.equals(mMessage.getSendTime())) {
                            timeTag = mMessage.getSendTime();
                            mMessage.setShowTime(true);
                        } else {
                            mMessage.setShowTime(false);
                        }

                    }

                    // The spinner state tells the cases apart. During a pull-down the page goes
                    // above the existing rows; otherwise it is appended and scrolled to the end,
                    // but only if the page is non-empty.
                    if (refreshLayout.isRefreshing()) {
                        mAdapter.addData(0, mList);
                        refreshLayout.setRefreshing(false);
                    } else {
                        mAdapter.addData(mList);
                        if (mList.size() != 0) {
                            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }
                } else {
                    // On a code other than 200 no rows change; only the spinner stops.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }

            }

            @Override
            protected void onComplete(boolean success) {
                // When the request fails, only the spinner is stopped.
                if (!success) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });

    }

    //消息监听
    private void messageListener() {
        //接受消息
        MessageManager.getInstance().addMessageCallback(new MessageManager.MessageArrivedListener() {
            @Override
            public void messageArrived(Models.ImBody body) {
                // Only what the chat partner sent to this account is shown, not their group messages.
                if (body.getSrcId().equals(accountId) && body.getDstId().equals(mAccountId)) {
                    Message mMessage = null;
                    //聊天时间
                    String time = TimeDealWith.getNewChatTime(body.getCreatedAt() * 1000L);

                    if (body.getType() == Models.MessageType.MT_Text) {
                        // 1 and 2 are the same type codes that createMessage uses for stored
                        // history.
                        mMessage = createMessage(body.getMessage(), 1);
                    } else if (body.getType() == Models.MessageType.MT_Picture) {
                        mMessage = createMessage(body.getMessage(), 2);
                    } else {
                        // Only texts and pictures have a row in this list.
                        return;
                    }
                    if (!timeTag.equals(time)) {
                        timeTag = time;
                        mMessage.setShowTime(true);
                    } else {
                        mMessage.setShowTime(false);
                    }
                    // Incoming rows always show as received, with the partner's avatar and the
                    // sender's nickname.
                    mMessage.setAvatar(personAvatar);
                    mMessage.setNickName(body.getSrcNickname());
                    mMessage.setSentStatus(MsgSendStatus.DEFAULT);
                    mMessage.setSendTime(time);
                    mMessage.setSend(false);
                    mAdapter.addData(mMessage);
                    mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }
            }
        });
    }

    private Message createMessage(String message, int type) {
        Message mMessage = new Message();

        // Types 0 and 1 are both text. Any type other than 0, 1 or 2 returns a Message with no
        // body and no type set.
        if (type == 1 || type == 0) {//文本类型
            TextMsgBody body = new TextMsgBody();
            body.setMessage(message);

            mMessage.setBody(body);
            mMessage.setMsgType(MsgType.TEXT);
        } else if (type == 2) {//图片类型
            if (message.contains("img[")) {
                ImageMsgBody body = new ImageMsgBody();
                // For example, "img[X]" becomes "X". Every "]" in the string is removed, not just
                // the closing one.
                body.setUrl(message.replace("img[", "").replace("]", ""));
                mMessage.setBody(body);
                mMessage.setMsgType(MsgType.IMAGE);
            } else if (isUrl(message)) {//网络图片
                ImageMsgBody body = new ImageMsgBody();
                body.setUrl(message);
                mMessage.setBody(body);
                mMessage.setMsgType(MsgType.IMAGE);
            } else {//非图片类消息
                TextMsgBody body = new TextMsgBody();
                body.setMessage(message);

                mMessage.setBody(body);
                mMessage.setMsgType(MsgType.TEXT);
            }
        }

        return mMessage;
    }

    private void pushBigImageActivity(String imageUri, String imagePath) {
        // Both extras are passed as they are, and either may be null.
        Intent intent = new Intent(ChatActivity.this, BigImageActivity.class);
        intent.putExtra("imageUri", imageUri);
        intent.putExtra("imagePath", imagePath);
        startActivity(intent);
    }

    private boolean isUrl(String checkString) {
        boolean isurl = false;
        try {
            // For example, "hello" throws MalformedURLException and gives false. A file URL parses
            // but has an empty host, so it gives false too.
            URL url = new URL(checkString);
            isurl = !url.getHost().isEmpty();
        } catch (MalformedURLException e) {
            isurl = false;
        }
        return isurl;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the MessageManager callbacks, including the one added in messageListener, once
        // the screen is destroyed.
        MessageManager.getInstance().removeAllMessageCallback();
    }
}
