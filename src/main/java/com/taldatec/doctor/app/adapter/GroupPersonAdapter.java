/*
 * Lists group members, each row with an avatar, a username and an add-friend button that is shown
 * only for members who are not yet friends. Taps on that button reach the adapter's child-click
 * listener.
 */
package com.taldatec.doctor.app.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.bean.group.GroupPersonData;

import java.util.List;

public class GroupPersonAdapter extends BaseQuickAdapter<GroupPersonData, BaseViewHolder> {

    private final Context mContext;

    public GroupPersonAdapter(Context mContext, int layoutResId, List<GroupPersonData> data) {
        super(layoutResId, data);
        this.mContext = mContext;
        addChildClickViewIds(R.id.add_friend_btn);
    }

    @Override
    protected void convert(BaseViewHolder holder, GroupPersonData dataBean) {
        AppCompatImageView personHeader = holder.getView(R.id.person_item_head);
        // TextUtils.isEmpty catches both null and empty avatar values, and those get the bundled
        // default instead of a Glide request.
        if (TextUtils.isEmpty(dataBean.getAvatar()))
            personHeader.setImageResource(R.mipmap.default_avatar);
        else
            Glide.with(mContext).load(dataBean.getAvatar()).placeholder(R.mipmap.default_avatar).into(personHeader);

        holder.setText(R.id.person_item_name, dataBean.getUsername());
        // Set on every bind because rows are recycled between friends and non-friends.
        holder.setVisible(R.id.add_friend_btn, !dataBean.isFriend());
        // A row recycled from another member's pending request is enabled again.
        holder.setEnabled(R.id.add_friend_btn, true);
    }
}
