/*
 * Sends debug lines to Mylog with the tag and message joined by a space, and reads the current
 * thread's name.
 */
package com.norbeza.android.ikPlayer;

import com.norbeza.android.Mylog;

class LogHelper {
    public static void d(String tag, String msg) {
        Mylog.sendlogD(tag + " " + msg);
    }

    public static String getThreadName() {
        return Thread.currentThread().getName();
    }
}
