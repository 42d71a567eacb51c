/*
 * Supplies popup-menu rows, each an optional icon and a label taken from a PopMenuAction.
 * setDataSource replaces the list and hands notifyDataSetChanged to BackgroundTasks.runOnUiThread.
 * getView reuses rows through a tag holder and sizes the icon once per inflated row.
 */
package com.taldatec.doctor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.bean.PopMenuAction;
import com.taldatec.doctor.app.util.BackgroundTasks;
import com.taldatec.doctor.app.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class PopMenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Starts empty, so the menu has zero rows until data arrives.
     */
    private List<PopMenuAction> dataSource = new ArrayList<>();

    public PopMenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The parameter is a raw List, so every element must be a PopMenuAction or the cast in getView
     * fails. The list is kept by reference, not copied.
     */
    public void setDataSource(List dataSource) {
        this.dataSource = dataSource;
        BackgroundTasks.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_menu_adapter, parent, false);
            holder = new ViewHolder();
            holder.menu_icon = convertView.findViewById(R.id.pop_menu_icon);
            //动态设置ImageView的宽高
            int width = ScreenUtil.dip2px(20.0F);
            // The icon is forced to a 20dp square, with pixels from ScreenUtil.dip2px, once per
            // inflated row; recycled rows keep this size.
            ViewGroup.LayoutParams imageParams = holder.menu_icon.getLayoutParams();
            imageParams.width = width;
            imageParams.height = width;
            holder.menu_icon.setLayoutParams(imageParams);
            holder.menu_lable = convertView.findViewById(R.id.pop_menu_label);
            //绑定holder至convertView
            convertView.setTag(holder);
        } else {//若convertView缓存区不为空 从缓存区取出holder并引用之
            holder = (ViewHolder) convertView.getTag();
        }

        PopMenuAction action = (PopMenuAction) getItem(position);
        //设置显示图标
        holder.menu_icon.setVisibility(View.VISIBLE);
        // A bitmap wins over a resource id, and an id of 0 or less hides the icon. The
        // unconditional VISIBLE above undoes a hide left over from a recycled row.
        if (action.getIcon() != null) {
            holder.menu_icon.setImageBitmap(action.getIcon());
        } else if (action.getIconResId() > 0) {
            holder.menu_icon.setImageResource(action.getIconResId());
        } else {
            holder.menu_icon.setVisibility(View.GONE);
        }

        holder.menu_lable.setText(action.getActionName());
        return convertView;
    }

    static class ViewHolder {
        ImageView menu_icon;//菜单项图标
        TextView menu_lable;//菜单项lable
    }

}
