/*
 * Connects LoginActivity to its layout. It finds the two edit fields by id, checking their type,
 * and routes debounced clicks on the login button to onClick. The button view is kept only so
 * unbind can detach its listener. unbind nulls target first, which makes a repeated call throw.
 */
package com.taldatec.doctor.app.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taldatec.doctor.app.R;

/**
 * Binds LoginActivity's account and password fields and sends clicks on login to its onClick.
 * unbind undoes both, once.
 */
public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    private View loginView;

    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        target.accountEdit = Utils.findRequiredViewAsType(source, R.id.login_account, "field 'accountEdit'", EditText.class);
        target.passwordEdit = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'passwordEdit'", EditText.class);
        // The button has no field in the activity, so only its listener is bound.
        loginView = Utils.findRequiredView(source, R.id.login_btn, "method 'onClick'");
        loginView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        LoginActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.accountEdit = null;
        target.passwordEdit = null;

        // Detaching the listener lets go of the anonymous class that holds the activity.
        loginView.setOnClickListener(null);
        loginView = null;
    }
}
