package com.norbeza.android.audioHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it receives (headset, Bluetooth, call) to the listener, if one is set.
 */
public class AudioBroadcastReceiver extends BroadcastReceiver {
    public interface BroadCastLisnter {
        void OnMsg(Context context, Intent intent);
    }

    private BroadCastLisnter mBroadCastLisnter = null;

    public void setBroadCastLisnter(BroadCastLisnter lisnter) {
        mBroadCastLisnter = lisnter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mBroadCastLisnter != null) {
            mBroadCastLisnter.OnMsg(context, intent);
        }
    }
}
