/*
 * Backs a ListView of contacts grouped by first letter and acts as a SectionIndexer, so a letter
 * index can jump to a group. A row shows a letter header only when it is the first person in the
 * list with that letter, as found by getPositionForSection. For headers to sit above whole groups,
 * the list must already be sorted by letter.
 */
package com.taldatec.doctor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.bean.group.PersonBean;

import java.util.List;

public class PersonAdapter extends BaseAdapter implements SectionIndexer {

    private final List<PersonBean> list;
    private final LayoutInflater inflater;
    private final Context mContext;

    public PersonAdapter(final Context context, List<PersonBean> list) {
        mContext = context;
        this.list = list;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View contentView, ViewGroup parent) {
        ViewHolder holder;
        PersonBean personBean = list.get(i);
        View view;
        if (contentView == null) {
            holder = new ViewHolder();
            // Inflated without a parent. The looked-up views are cached in the tag, so recycled
            // rows skip findViewById.
            view = inflater.inflate(R.layout.item_contact, null);
            holder.tv_tag = view.findViewById(R.id.lv_item_tag);
            holder.iv_head = view.findViewById(R.id.lv_item_head);
            holder.tv_name = view.findViewById(R.id.lv_item_name);
            view.setTag(holder);
        } else {
            view = contentView;
            holder = (ViewHolder) view.getTag();
        }

        // 每组第一项显示字母标签
        int section = getPositionForSection(personBean.getLetter().toUpperCase().charAt(0));
        // Example: letters A, A, B give first positions 0, 0, 2, so rows 0 and 2 show headers and
        // row 1 does not.
        if (i == section) {
            holder.tv_tag.setVisibility(View.VISIBLE);
            holder.tv_tag.setText(personBean.getLetter());
        } else {
            holder.tv_tag.setVisibility(View.GONE);
        }

        holder.tv_name.setText(personBean.getUsername());
        Glide.with(mContext).load(personBean.getAvatar()).placeholder(R.mipmap.default_avatar).into(holder.iv_head);
        return view;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // A linear scan compares each uppercased first letter with section as a char code, so each
        // call can cost one pass over the list; -1 means no match. An empty letter throws at
        // charAt(0).
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getLetter().toUpperCase();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Returns the raw first char as the section, without the uppercasing used in
        // getPositionForSection.
        return list.get(i).getLetter().charAt(0);
    }

    static final class ViewHolder {
        TextView tv_name;
        TextView tv_tag;
        ImageView iv_head;
    }
}
