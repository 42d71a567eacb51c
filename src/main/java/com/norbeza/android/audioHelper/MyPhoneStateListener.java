/*
 * Relays telephony call-state changes to one settable callback and drops the phone number; while
 * no callback is set, changes are ignored.
 */
package com.norbeza.android.audioHelper;

import android.telephony.PhoneStateListener;

/**
 * Passes each call state (TelephonyManager.CALL_STATE_*) to the callback, if one is set.
 */
public class MyPhoneStateListener extends PhoneStateListener {
    public interface phoneStatusCallback {
        void phoneStatus(int state);
    }

    private phoneStatusCallback mphoneStatusCallback = null;

    /**
     * Replaces any earlier callback; passing null stops delivery.
     */
    public void setMphoneStatusCallback(phoneStatusCallback callback) {
        mphoneStatusCallback = callback;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (mphoneStatusCallback != null) {
            mphoneStatusCallback.phoneStatus(state);
        }
    }
}
