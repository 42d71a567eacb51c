/*
 * Fills each group row with the group's name and one fixed group icon, using the layout passed to
 * the constructor, which must contain both lv_item_name and lv_item_head.
 */
package com.taldatec.doctor.app.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.bean.group.GroupData;

import java.util.List;

public class GroupAdapter extends BaseQuickAdapter<GroupData, BaseViewHolder> {
    public GroupAdapter(int layoutResId, List<GroupData> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, GroupData groupData) {
        holder.setText(R.id.lv_item_name, groupData.getName());
        holder.setImageResource(R.id.lv_item_head, R.drawable.group_header_icon);
    }
}
