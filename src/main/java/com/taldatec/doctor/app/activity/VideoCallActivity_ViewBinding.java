/*
 * Binds the video-call screen's views to fields of a VideoCallActivity, routes taps on five of
 * them to the activity's onClick, and undoes all of it in unbind. The constructor finds each view
 * by id under a root view, casts it to the field's type and stores it on the activity. For the
 * clickable views it also keeps its own reference, so unbind can detach their listeners after the
 * activity's fields are cleared. unbind may run once per binding: it clears target first, so a
 * second call throws.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;
import com.norbeza.android.ikPlayer.VcsPlayerGlSurfaceView;

public class VideoCallActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the views; unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  private VideoCallActivity target;

  /**
   * These references to the five clickable views are kept apart from the activity's fields, so
   * their listeners can still be removed once those fields are nulled.
   */
  private View muteClickView;

  private View handsFreeClickView;

  private View hangupClickView;

  private View answerClickView;

  private View refuseClickView;

  public VideoCallActivity_ViewBinding(VideoCallActivity target) {
    // The window's decor view is the root, so the activity's layout must already be set; otherwise
    // the first required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  public VideoCallActivity_ViewBinding(final VideoCallActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws IllegalStateException if the id is absent or the view has
    // another type; the quoted text names the field in that message.
    target.mainSurfaceView = Utils.findRequiredViewAsType(source, R.id.main_video_surfaceView, "field 'mainSurfaceView'", VcsPlayerGlSurfaceView.class);
    target.otherSurfaceView = Utils.findRequiredViewAsType(source, R.id.other_video_surfaceView, "field 'otherSurfaceView'", VcsPlayerGlSurfaceView.class);
    target.callStateTextView = Utils.findRequiredViewAsType(source, R.id.video_call_state, "field 'callStateTextView'", TextView.class);
    target.chronometer = Utils.findRequiredViewAsType(source, R.id.video_chronometer, "field 'chronometer'", Chronometer.class);
    target.nickTextView = Utils.findRequiredViewAsType(source, R.id.video_nick_name, "field 'nickTextView'", TextView.class);
    target.videoControlLayout = Utils.findRequiredViewAsType(source, R.id.ll_video_control, "field 'videoControlLayout'", LinearLayout.class);
    // Clickable views are first found as a plain View, so the same object can be cast for the
    // field and also carry the listener.
    view = Utils.findRequiredView(source, R.id.video_mute, "field 'mute' and method 'onClick'");
    target.mute = Utils.castView(view, R.id.video_mute, "field 'mute'", ImageView.class);
    muteClickView = view;
    // All five listeners call the same target.onClick, so the activity has to tell the buttons
    // apart by the id of v. ButterKnife's debouncing listener drops rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_hands_free, "field 'handsFree' and method 'onClick'");
    target.handsFree = Utils.castView(view, R.id.video_hands_free, "field 'handsFree'", ImageView.class);
    handsFreeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.comingBtnContainer = Utils.findRequiredViewAsType(source, R.id.video_coming_call, "field 'comingBtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.video_hangup_btn, "field 'hangupBtn' and method 'onClick'");
    target.hangupBtn = Utils.castView(view, R.id.video_hangup_btn, "field 'hangupBtn'", Button.class);
    hangupClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_answer_btn, "field 'answerBtn' and method 'onClick'");
    target.answerBtn = Utils.castView(view, R.id.video_answer_btn, "field 'answerBtn'", Button.class);
    answerClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.video_refuse_btn, "field 'refuseBtn' and method 'onClick'");
    target.refuseBtn = Utils.castView(view, R.id.video_refuse_btn, "field 'refuseBtn'", Button.class);
    refuseClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mineImage = Utils.findRequiredViewAsType(source, R.id.mine_signal, "field 'mineImage'", AppCompatImageView.class);
    target.otherImage = Utils.findRequiredViewAsType(source, R.id.other_signal, "field 'otherImage'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    VideoCallActivity target = this.target;
    // The field is copied to a local and cleared before anything else, so a second unbind fails
    // fast instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainSurfaceView = null;
    target.otherSurfaceView = null;
    target.callStateTextView = null;
    target.chronometer = null;
    target.nickTextView = null;
    target.videoControlLayout = null;
    target.mute = null;
    target.handsFree = null;
    target.comingBtnContainer = null;
    target.hangupBtn = null;
    target.answerBtn = null;
    target.refuseBtn = null;
    target.mineImage = null;
    target.otherImage = null;

    // Listeners are removed through the kept references, since the activity's own fields were
    // already nulled above.
    muteClickView.setOnClickListener(null);
    muteClickView = null;
    handsFreeClickView.setOnClickListener(null);
    handsFreeClickView = null;
    hangupClickView.setOnClickListener(null);
    hangupClickView = null;
    answerClickView.setOnClickListener(null);
    answerClickView = null;
    refuseClickView.setOnClickListener(null);
    refuseClickView = null;
  }
}
