/*
 * Connects a ChatActivity to its layout. The constructor looks up each view by id, stores it in
 * the activity's field as the expected type, and keeps the three clickable views so their
 * listeners can be removed later. The one-argument constructor searches the window's decor view,
 * and the two-argument one searches any given root. unbind clears target first, so a second call
 * fails at the null check, then nulls the fields and detaches the listeners.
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

/**
 * Binds ChatActivity's view fields and sends clicks on back, send and photo to its onClick.
 * unbind undoes both, once.
 */
public class ChatActivity_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run, which is how a repeated unbind is detected.
     */
    private ChatActivity target;

    /**
     * Kept only to detach their listeners in unbind; the back and photo views have no field in the
     * activity.
     */
    private View sendBtnView;
    private View backView;
    private View photoView;

    public ChatActivity_ViewBinding(ChatActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ChatActivity_ViewBinding(final ChatActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing under source or the view is not of
        // the given class, and the quoted text names the field in that error.
        target.titleText = Utils.findRequiredViewAsType(source, R.id.chat_account_name, "field 'titleText'", TextView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_chat, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_chat, "field 'mRecyclerView'", RecyclerView.class);
        target.chatLayout = Utils.findRequiredViewAsType(source, R.id.chat_content_layout, "field 'chatLayout'", LinearLayout.class);
        target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottom_layout, "field 'bottomLayout'", RelativeLayout.class);
        target.addLayout = Utils.findRequiredViewAsType(source, R.id.llAdd, "field 'addLayout'", LinearLayout.class);
        target.contentEdit = Utils.findRequiredViewAsType(source, R.id.chat_edit_content, "field 'contentEdit'", EditText.class);
        // The send button is both a field and a click target, so it is found once, cast for the
        // field, and the same view gets the listener.
        view = Utils.findRequiredView(source, R.id.send_btn, "field 'sendBtn' and method 'onClick'");
        target.sendBtn = Utils.castView(view, R.id.send_btn, "field 'sendBtn'", Button.class);
        sendBtnView = view;
        // DebouncingOnClickListener drops further clicks until it resets on the main thread, so a
        // quick double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.addImage = Utils.findRequiredViewAsType(source, R.id.chat_add_icon, "field 'addImage'", ImageView.class);
        // All three listeners pass the clicked view, so the single onClick receives which button
        // was pressed.
        view = Utils.findRequiredView(source, R.id.img_back, "method 'onClick'");
        backView = view;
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

    @Override
    public void unbind() {
        ChatActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields are touched, so any later call fails at the check above.
        this.target = null;

        target.titleText = null;
        target.refreshLayout = null;
        target.mRecyclerView = null;
        target.chatLayout = null;
        target.bottomLayout = null;
        target.addLayout = null;
        target.contentEdit = null;
        target.sendBtn = null;
        target.addImage = null;

        // Removing the listeners lets go of the anonymous classes, which hold the activity.
        sendBtnView.setOnClickListener(null);
        sendBtnView = null;
        backView.setOnClickListener(null);
        backView = null;
        photoView.setOnClickListener(null);
        photoView = null;
    }
}
