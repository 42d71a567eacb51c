/*
 * Connects GroupListActivity's annotated fields and its onClick method to the layout. The
 * constructor finds the recycler view and the add icon, and gives the add icon and the back icon
 * debounced listeners that forward to target.onClick. unbind clears both fields, detaches both
 * listeners and throws IllegalStateException if called a second time.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;

public class GroupListActivity_ViewBinding implements Unbinder {
  private GroupListActivity target;

  private View addClickView;

  private View backClickView;

  public GroupListActivity_ViewBinding(GroupListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GroupListActivity_ViewBinding(final GroupListActivity target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_group_list, "field 'mRecyclerView'", RecyclerView.class);
    // The add icon is looked up once and serves as both the addImageView field and a click source.
    view = Utils.findRequiredView(source, R.id.img_add_group, "field 'addImageView' and method 'onClick'");
    target.addImageView = Utils.castView(view, R.id.img_add_group, "field 'addImageView'", ImageView.class);
    addClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onClick'");
    backClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    GroupListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first is what makes a repeated unbind hit the check above.
    this.target = null;

    target.mRecyclerView = null;
    target.addImageView = null;

    addClickView.setOnClickListener(null);
    addClickView = null;
    backClickView.setOnClickListener(null);
    backClickView = null;
  }
}
