package com.taldatec.doctor.app.util;

import android.os.Handler;
import android.os.Looper;

public class BackgroundTasks {

    private static final BackgroundTasks instance = new BackgroundTasks();

    public static BackgroundTasks getInstance() {
        return instance;
    }

    /**
     * Queues the runnable on the main thread, from any thread.
     */
    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
