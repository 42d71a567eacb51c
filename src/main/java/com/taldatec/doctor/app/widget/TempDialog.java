/*
 * Wraps a title-less Dialog inflated from a layout with a title and two buttons. builder() creates
 * the dialog and finds the views, so it has to be called before any setter or show, since each of
 * those uses the fields it fills. Each button gets a wrapper that dismisses the dialog first and
 * then runs the caller's listener.
 */
package com.taldatec.doctor.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.taldatec.doctor.app.R;

/**
 * A confirm dialog, built in a chain: new TempDialog(context).builder().setTitle(..)...show().
 * Either button closes the dialog, then calls its listener.
 */
public class TempDialog {

    private final Context context;
    private Dialog dialog;
    private TextView titleText;
    private Button positiveButton;
    private Button negativeButton;

    public TempDialog(Context context) {
        this.context = context;
    }

    public TempDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_temp, null);
        titleText = view.findViewById(R.id.temp_dialog_title);
        positiveButton = view.findViewById(R.id.temp_dialog_positive);
        negativeButton = view.findViewById(R.id.temp_dialog_negative);
        // Each builder() call makes a new Dialog, so calling it twice replaces the earlier dialog
        // and its views.
        dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, because Android rejects it once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public TempDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public TempDialog setCancelOutside(boolean cancelOutside) {
        dialog.setCanceledOnTouchOutside(cancelOutside);
        return this;
    }

    public TempDialog setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    /**
     * scale: the dialog's width as a share of the screen's.
     */
    public TempDialog setDialogWidth(float scale) {
        // Example: a 1080-pixel-wide screen with scale 0.8 gives 864 pixels; the cast drops any
        // fraction.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * scale);
        // The height stays wrap-content, so only the width follows the scale.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public TempDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(positiveButton, text, listener);
    }

    public TempDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(negativeButton, text, listener);
    }

    private TempDialog setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(v -> {
            // The dialog is already dismissed by the time the caller's listener runs.
            dialog.dismiss();
            listener.onClick(v);
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
