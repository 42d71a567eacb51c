/*
 * A broadcast receiver that stops IKScreenRecordService whenever it receives a broadcast, whatever
 * the intent holds.
 */
package com.norbeza.android.SreenRecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IKNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context,IKScreenRecordService.class));
    }
}
