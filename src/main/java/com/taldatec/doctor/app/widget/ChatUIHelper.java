/*
 * Drives a chat input bar: a fluent builder gathers the views, then touch, click and text
 * listeners swap the soft keyboard and the bottom panel. Each swap pins the content layout to its
 * current pixel height with weight 0, changes what is shown, and then posts a reset that runs 200
 * ms later and gives the content height 0 with weight 1 again. The listeners read the bound fields
 * only when events fire, so every bind call must have run before the user touches the bar. with()
 * is the only way to get an instance, so it comes first.
 */
package com.taldatec.doctor.app.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The input bar of a chat screen. The "+" icon swaps the soft keyboard for the bottom panel (the
 * add panel) and back; a tap on the edit text gives the keyboard back. While the two swap, the
 * content above keeps its height, so the list does not jump. With text typed, the send button
 * stands in place of the "+" icon.
 */
public class ChatUIHelper {

    private InputMethodManager mInputManager;
    private LinearLayout mContentLayout;
    private Button mSendButton;
    private EditText mEditText;
    private RelativeLayout mBottomLayout;
    private LinearLayout mAddLayout;
    private ImageView mAddButton;

    public static ChatUIHelper with(Activity activity) {
        ChatUIHelper helper = new ChatUIHelper();
        // The input method service is fetched once here, and every keyboard show or hide goes
        // through it.
        helper.mInputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return helper;
    }

    public ChatUIHelper bindContentLayout(LinearLayout contentLayout) {
        mContentLayout = contentLayout;
        return this;
    }

    public ChatUIHelper bindToSendButton(Button sendButton) {
        mSendButton = sendButton;
        return this;
    }

    public ChatUIHelper bindEditText(EditText editText) {
        mEditText = editText;
        mEditText.setOnTouchListener((v, event) -> {
            // Acts only on the finger's lift and only while the panel is open; with the panel
            // closed, the edit text handles the tap on its own.
            if (event.getAction() == MotionEvent.ACTION_UP && mBottomLayout.getVisibility() == View.VISIBLE) {
                lockContentHeight();
                hideBottomLayout();
                showSoftInput();
                unlockContentHeightDelayed();
            }
            // Returning false lets the edit text still process the touch, so the cursor placement
            // and focus work as usual.
            return false;
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so spaces alone count as empty: "  " shows the add icon,
                // while " a" shows the send button.
                boolean empty = TextUtils.isEmpty(s.toString().trim());
                mSendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
                mAddButton.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        });
        return this;
    }

    public ChatUIHelper bindBottomLayout(RelativeLayout bottomLayout) {
        mBottomLayout = bottomLayout;
        return this;
    }

    public ChatUIHelper bindAddLayout(LinearLayout addLayout) {
        mAddLayout = addLayout;
        return this;
    }

    public ChatUIHelper bindToAddButton(ImageView addButton) {
        mAddButton = addButton;
        mAddButton.setOnClickListener(v -> {
            lockContentHeight();
            // The panel's visibility picks the direction: if it is open, go back to the keyboard;
            // if it is closed, hide the keyboard and open the panel.
            if (mBottomLayout.getVisibility() == View.VISIBLE) {
                hideBottomLayout();
                showSoftInput();
            } else {
                mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                mAddLayout.setVisibility(View.VISIBLE);
                mBottomLayout.setVisibility(View.VISIBLE);
            }
            unlockContentHeightDelayed();
        });
        return this;
    }

    private void hideBottomLayout() {
        mBottomLayout.setVisibility(View.GONE);
    }

    private void showSoftInput() {
        mEditText.requestFocus();
        mInputManager.showSoftInput(mEditText, 0);
    }

    private void lockContentHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        // Pins the height to the measured pixels and drops the weight, so the space the keyboard
        // or panel frees or takes does not resize the content until the unlock runs.
        params.height = mContentLayout.getHeight();
        params.weight = 0.0F;
    }

    /**
     * The keyboard opens or closes a moment later; then the content takes the free height again.
     */
    private void unlockContentHeightDelayed() {
        // Posted through the edit text, so it runs on the UI thread after 200 ms; requestLayout is
        // needed because changing the params alone does not re-measure.
        mEditText.postDelayed(() -> {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
            // Height 0 with weight 1 is the LinearLayout way to give this child all the leftover
            // space.
            params.height = 0;
            params.weight = 1.0F;
            mContentLayout.requestLayout();
        }, 200L);
    }
}
