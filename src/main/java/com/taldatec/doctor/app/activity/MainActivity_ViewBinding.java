/*
 * Connects MainActivity to its layout: the contact ListView by id, checked for type, and debounced
 * clicks on the group list button to onClick. unbind nulls target first, so a second call throws,
 * then clears the field and detaches the listener from the kept button view.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;

/**
 * Binds MainActivity's contact list and sends clicks on the group list button to its onClick.
 * unbind undoes both, once.
 */
public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    /**
     * Kept only so unbind can remove its listener; the activity has no field for this view.
     */
    private View groupListView;

    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        target.contactList = Utils.findRequiredViewAsType(source, R.id.main_contacts, "field 'contactList'", ListView.class);
        groupListView = Utils.findRequiredView(source, R.id.main_group_list, "method 'onClick'");
        groupListView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.contactList = null;

        groupListView.setOnClickListener(null);
        groupListView = null;
    }
}
