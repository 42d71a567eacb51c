/*
 * Renders a one-to-one chat in a RecyclerView with four row layouts, chosen by whether each
 * Message is text or image and whether it was sent or received. The type delegate turns each
 * message into a type number, and the table registered in the constructor turns that number into a
 * layout. convert then fills the avatar, time and content, and for sent rows shows the sending or
 * failed marker. Taps on the picture view reach the adapter's child-click listener.
 */
package com.taldatec.doctor.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseDelegateMultiAdapter;
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.bean.message.ImageMsgBody;
import com.taldatec.doctor.app.bean.message.Message;
import com.taldatec.doctor.app.bean.message.MsgSendStatus;
import com.taldatec.doctor.app.bean.message.MsgType;
import com.taldatec.doctor.app.bean.message.TextMsgBody;
import com.taldatec.doctor.app.util.GlideUtil;

import java.util.List;
import java.util.Objects;

public class ChatAdapter extends BaseDelegateMultiAdapter<Message, BaseViewHolder> {

    private final Context mContext;

    /**
     * Shared by every chat image: default_img_failed is shown both while the image loads and when
     * loading fails.
     */
    private final RequestOptions contentOptions;

    private static final int RECEIVE_IMAGE = R.layout.item_image_receive;
    private static final int RECEIVE_TEXT = R.layout.item_text_receive;
    private static final int SEND_IMAGE = R.layout.item_image_send;
    private static final int SEND_TEXT = R.layout.item_text_send;

    /**
     * Type numbers must match the addItemType table below. 0 is not registered, and getItemType
     * returns it for any other message type.
     */
    private static final int TYPE_RECEIVE_IMAGE = 4;
    private static final int TYPE_RECEIVE_TEXT = 2;
    private static final int TYPE_SEND_IMAGE = 3;
    private static final int TYPE_SEND_TEXT = 1;

    public ChatAdapter(Context context, List<Message> data) {
        super(data);
        this.mContext = context;

        setMultiTypeDelegate(new BaseMultiTypeDelegate<Message>() {
            @Override
            public int getItemType(List<? extends Message> data, int position) {
                // Example: a received IMAGE message has isSend false, so it gets type 4 and the
                // item_image_receive layout.
                Message message = data.get(position);
                boolean isSend = message.isSend();
                if (MsgType.TEXT == message.getMsgType()) {
                    return isSend ? TYPE_SEND_TEXT : TYPE_RECEIVE_TEXT;
                } else if (MsgType.IMAGE == message.getMsgType()) {
                    return isSend ? TYPE_SEND_IMAGE : TYPE_RECEIVE_IMAGE;
                }
                return 0;
            }
        });

        // Throws NullPointerException here if the delegate was not set, rather than on first use.
        Objects.requireNonNull(getMultiTypeDelegate());
        (getMultiTypeDelegate()).addItemType(TYPE_SEND_TEXT, SEND_TEXT)
                .addItemType(TYPE_RECEIVE_TEXT, RECEIVE_TEXT)
                .addItemType(TYPE_SEND_IMAGE, SEND_IMAGE)
                .addItemType(TYPE_RECEIVE_IMAGE, RECEIVE_IMAGE);

        addChildClickViewIds(R.id.bivPic);

        contentOptions = new RequestOptions()
                .placeholder(R.mipmap.default_img_failed)
                .error(R.mipmap.default_img_failed);
    }

    @Override
    protected void convert(BaseViewHolder holder, Message message) {
        setContent(holder, message);
        setSendStatus(holder, message);
    }

    /**
     * 设置收发的消息
     *
     * @param holder  BaseViewHolder
     * @param message 获取数据
     */
    private void setContent(BaseViewHolder holder, Message message) {
        AppCompatImageView contentHeader = holder.getView(R.id.chat_item_header);
        // Only a null avatar gets the bundled default directly; any other value, even an empty
        // string, goes through Glide with the default as placeholder.
        if (message.getAvatar() != null) {
            Glide.with(mContext).load(message.getAvatar()).placeholder(R.mipmap.default_avatar).into(contentHeader);
        } else
            contentHeader.setImageResource(R.mipmap.default_avatar);

        TextView timeTv = holder.getView(R.id.item_tv_time);
        // The time label is shown or hidden for every message, because recycled rows keep the
        // previous row's visibility.
        if (message.isShowTime())
            timeTv.setVisibility(View.VISIBLE);
        else
            timeTv.setVisibility(View.GONE);

        if (MsgType.TEXT == message.getMsgType()) { // 文本
            // A TEXT message must carry a TextMsgBody, or this cast throws ClassCastException; the
            // same holds for IMAGE and ImageMsgBody below.
            holder.setText(R.id.chat_item_content_text, ((TextMsgBody) message.getBody()).getMessage());
            holder.setText(R.id.item_tv_time, message.getSendTime());
        } else if (MsgType.IMAGE == message.getMsgType()) { // 图片
            holder.setText(R.id.item_tv_time, message.getSendTime());
            ImageMsgBody msgBody = (ImageMsgBody) message.getBody();
            // A local path is used whenever it is non-empty; only a null or empty path falls back
            // to the network url.
            String url = msgBody.getPath(); //本地路径为空时使用网络地址
            if (TextUtils.isEmpty(url))
                url = msgBody.getUrl();

            GlideUtil.loadChatImage(mContext, url, contentOptions, holder.getView(R.id.bivPic));
        }
    }

    /**
     * 设置发送状态
     */
    private void setSendStatus(BaseViewHolder holder, Message message) {
        // Received rows never touch the progress or failure views. For sent rows, a status other
        // than these three leaves both views as the recycled row had them.
        if (message.isSend()) {
            MsgSendStatus status = message.getSentStatus();
            if (MsgSendStatus.DEFAULT == status) {
                holder.setVisible(R.id.chat_item_progress, false)
                        .setVisible(R.id.chat_item_fail, false);
            } else if (MsgSendStatus.SENDING == status) {
                holder.setVisible(R.id.chat_item_progress, true)
                        .setVisible(R.id.chat_item_fail, false);
            } else if (MsgSendStatus.FAILED == status) {
                holder.setVisible(R.id.chat_item_progress, false)
                        .setVisible(R.id.chat_item_fail, true);
            }
        }
    }

}
