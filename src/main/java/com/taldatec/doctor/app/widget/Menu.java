/*
 * Shows a list of actions in a popup dropped below its anchor, 150 dp wide and as tall as its
 * rows. setMenuAction replaces both the list that clicks index into and the adapter's data, so
 * rows and click positions stay in step. It must run before show for the popup to have any rows.
 */
package com.taldatec.doctor.app.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.adapter.PopMenuAdapter;
import com.taldatec.doctor.app.bean.PopMenuAction;
import com.taldatec.doctor.app.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of actions below its anchor. A tap on a row calls that action's listener with the
 * row's position and the action.
 */
public class Menu {

    private final View anchor;
    private final PopupWindow popupWindow;
    private final PopMenuAdapter adapter;
    /**
     * Starts empty, so the field is never null before setMenuAction replaces it.
     */
    private List<PopMenuAction> actions = new ArrayList<>();

    public Menu(Activity activity, View anchor) {
        this.anchor = anchor;
        adapter = new PopMenuAdapter(activity);
        ListView listView = new ListView(activity);
        listView.setBackgroundResource(R.color.menu_background);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row position indexes straight into this list, which is the same list the adapter
            // was given.
            PopMenuAction action = actions.get(position);
            action.getActionClickListener().onActionClick(position, action);
        });
        // dip2px converts 150 dp to pixels for this screen, and the height wraps the list.
        popupWindow = new PopupWindow(listView, ScreenUtil.dip2px(150.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setMenuAction(List<PopMenuAction> actions) {
        this.actions = actions;
        adapter.setDataSource(actions);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    public void hide() {
        popupWindow.dismiss();
    }
}
