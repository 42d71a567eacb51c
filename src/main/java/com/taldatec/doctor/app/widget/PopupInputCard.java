package com.taldatec.doctor.app.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldatec.doctor.app.R;

/**
 * A popup card with a title and one line of input. Confirming closes it and hands the trimmed
 * text to the positive listener; cancelling only closes it.
 */
public class PopupInputCard {

    public interface OnPositiveListener {
        void onPositive(String result);
    }

    private final PopupWindow popupWindow;
    private final TextView titleText;
    private final EditText contentEdit;
    private OnPositiveListener onPositive;

    public PopupInputCard(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_input_card, null);
        titleText = view.findViewById(R.id.popup_card_title);
        contentEdit = view.findViewById(R.id.popup_card_edit);
        // focusable, so the edit text can take the keyboard
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        view.findViewById(R.id.popup_card_cancel).setOnClickListener(v -> popupWindow.dismiss());
        view.findViewById(R.id.popup_card_positive).setOnClickListener(v -> {
            popupWindow.dismiss();
            onPositive.onPositive(contentEdit.getText().toString().trim());
        });
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setContent(String content) {
        contentEdit.setText(content);
        contentEdit.setSelection(contentEdit.getText().length());
    }

    public void setOnPositive(OnPositiveListener onPositive) {
        this.onPositive = onPositive;
    }

    public void show(View anchor, int gravity) {
        popupWindow.showAtLocation(anchor, gravity, 0, 0);
    }
}
