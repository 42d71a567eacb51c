/*
 * Connects GroupInfoActivity's annotated fields and its onClick method to the inflated layout. The
 * one-argument constructor uses the window's decor view as the search root. The two-argument
 * constructor finds each required view by id, assigns five fields, and gives five views a
 * DebouncingOnClickListener that forwards to target.onClick. Those five views are kept in fields
 * so unbind can detach their listeners. unbind clears the fields and listeners and can run only
 * once.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;

public class GroupInfoActivity_ViewBinding implements Unbinder {
  private GroupInfoActivity target;

  private View exitClickView;

  private View dissolveClickView;

  private View titleClickView;

  private View backClickView;

  private View personClickView;

  public GroupInfoActivity_ViewBinding(GroupInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GroupInfoActivity_ViewBinding(final GroupInfoActivity target, View source) {
    this.target = target;

    View view;
    // Finds a required view by id and casts it to the given type. The quoted text names the field
    // in the error raised when the view is missing or of the wrong type.
    target.groupNameText = Utils.findRequiredViewAsType(source, R.id.group_info_name, "field 'groupNameText'", TextView.class);
    target.personNumText = Utils.findRequiredViewAsType(source, R.id.group_info_person_num, "field 'personNumText'", TextView.class);
    // The exit button is both a field and a click source, so it is looked up once, cast for the
    // field, and then reused for the listener.
    view = Utils.findRequiredView(source, R.id.group_exit_button, "field 'exitText' and method 'onClick'");
    target.exitText = Utils.castView(view, R.id.group_exit_button, "field 'exitText'", TextView.class);
    exitClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.group_dissolve_button, "field 'dissolveText' and method 'onClick'");
    target.dissolveText = Utils.castView(view, R.id.group_dissolve_button, "field 'dissolveText'", TextView.class);
    dissolveClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.info_title_layout, "field 'infoTitleLayout' and method 'onClick'");
    target.infoTitleLayout = Utils.castView(view, R.id.info_title_layout, "field 'infoTitleLayout'", LinearLayout.class);
    titleClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The back icon and the member row have no fields; they are only looked up to attach the
    // forwarding listener.
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onClick'");
    backClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.info_group_person, "method 'onClick'");
    personClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    GroupInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the views are released, so a second unbind call fails the null
    // check above instead of clearing again.
    this.target = null;

    target.groupNameText = null;
    target.personNumText = null;
    target.exitText = null;
    target.dissolveText = null;
    target.infoTitleLayout = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the activity.
    exitClickView.setOnClickListener(null);
    exitClickView = null;
    dissolveClickView.setOnClickListener(null);
    dissolveClickView = null;
    titleClickView.setOnClickListener(null);
    titleClickView = null;
    backClickView.setOnClickListener(null);
    backClickView = null;
    personClickView.setOnClickListener(null);
    personClickView = null;
  }
}
