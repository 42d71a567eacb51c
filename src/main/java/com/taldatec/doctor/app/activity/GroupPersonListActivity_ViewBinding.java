/*
 * Connects GroupPersonListActivity's annotated fields and its onClick method to the layout. The
 * constructor finds the title text and the recycler view, and gives the back icon a debounced
 * listener that forwards to target.onClick. unbind clears both fields and detaches the listener,
 * and a second call throws IllegalStateException.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;

public class GroupPersonListActivity_ViewBinding implements Unbinder {
  private GroupPersonListActivity target;

  private View backClickView;

  public GroupPersonListActivity_ViewBinding(GroupPersonListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GroupPersonListActivity_ViewBinding(final GroupPersonListActivity target, View source) {
    this.target = target;

    View view;
    target.personListText = Utils.findRequiredViewAsType(source, R.id.person_list_title, "field 'personListText'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_person_list, "field 'mRecyclerView'", RecyclerView.class);
    // The back icon has no field; it is looked up only to attach the listener, and it is kept so
    // unbind can detach it.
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
    GroupPersonListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeated unbind fails the null check above.
    this.target = null;

    target.personListText = null;
    target.mRecyclerView = null;

    backClickView.setOnClickListener(null);
    backClickView = null;
  }
}
