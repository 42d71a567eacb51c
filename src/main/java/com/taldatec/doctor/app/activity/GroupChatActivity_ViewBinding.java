/*
 * Wires GroupChatActivity's views: the constructor looks up each view under source, stores it in
 * the activity's field, and sends clicks on the send button, back button, right nav bar and photo
 * row to the activity's single onClick. It keeps the four clicked views so unbind can remove their
 * listeners and null the activity's fields, and unbind may run only once.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;

public class GroupChatActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private GroupChatActivity target;

    private View sendBtnView;
    private View backView;
    private View navRightBarView;

    public GroupChatActivity_ViewBinding(GroupChatActivity target) {
        // Uses the window's decor view as the root, so lookups cover the whole screen.
        this(target, target.getWindow().getDecorView());
    }

    public GroupChatActivity_ViewBinding(final GroupChatActivity target, View source) {
        this.target = target;

        View view;
        // The text names the field in the error raised when the view is missing or has another
        // type.
        target.navGroupTV = Utils.findRequiredViewAsType(source, R.id.nav_group_name, "field 'navGroupTV'", TextView.class);
        target.chatLayout = Utils.findRequiredViewAsType(source, R.id.group_chat_content_layout, "field 'chatLayout'", LinearLayout.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_group_chat, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_group_chat, "field 'mRecyclerView'", RecyclerView.class);
        target.contentEdit = Utils.findRequiredViewAsType(source, R.id.group_chat_edit_content, "field 'contentEdit'", EditText.class);
        target.addImage = Utils.findRequiredViewAsType(source, R.id.group_chat_add_icon, "field 'addImage'", ImageView.class);
        // The send button is both a field and a click target, so it is found once, then cast for
        // the field and given a listener.
        view = Utils.findRequiredView(source, R.id.group_send_btn, "field 'sendBtn' and method 'onClick'");
        target.sendBtn = Utils.castView(view, R.id.group_send_btn, "field 'sendBtn'", Button.class);
        sendBtnView = view;
        // Each click goes to the activity's onClick, which chooses the action by view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.group_bottom_layout, "field 'bottomLayout'", RelativeLayout.class);
        target.addLayout = Utils.findRequiredViewAsType(source, R.id.group_llAdd, "field 'addLayout'", LinearLayout.class);
        // The back, nav bar and photo views are click targets only and fill no field.
        view = Utils.findRequiredView(source, R.id.img_back, "method 'onClick'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.nav_right_bar, "method 'onClick'");
        navRightBarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.rlPhoto, "method 'onClick'");
        photoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    /**
     * Kept for unbind like the other clicked views; placing the field after the constructor
     * changes nothing.
     */
    private View photoView;

    @Override
    public void unbind() {
        GroupChatActivity target = this.target;
        // A second unbind throws because target was cleared by the first.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before anything else, so any later unbind call fails at the check above.
        this.target = null;

        target.navGroupTV = null;
        target.chatLayout = null;
        target.refreshLayout = null;
        target.mRecyclerView = null;
        target.contentEdit = null;
        target.addImage = null;
        target.sendBtn = null;
        target.bottomLayout = null;
        target.addLayout = null;

        // Removing the listeners drops the views' references to the activity through the click
        // callbacks.
        sendBtnView.setOnClickListener(null);
        sendBtnView = null;
        backView.setOnClickListener(null);
        backView = null;
        navRightBarView.setOnClickListener(null);
        navRightBarView = null;
        photoView.setOnClickListener(null);
        photoView = null;
    }
}
