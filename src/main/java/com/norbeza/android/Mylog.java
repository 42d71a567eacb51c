/*
 * Static helpers that pass a message to android.util.Log under the fixed tag kkp, at info, debug
 * or warning level.
 */
package com.norbeza.android;

import android.util.Log;

public class Mylog {

    /**
     * Every method checks this first; setting it false within the package silences all of them.
     */
    static boolean send =true;
    public static void sendlog(String msg) {
        if (send) {
            Log.i("kkp",msg);
        }
    }

    public static void sendlogD(String msg) {
        if (send) {
            Log.d("kkp",msg);
        }
    }

    public static void sendlogI(String msg) {
        if (send) {
            Log.i("kkp",msg);
        }
    }
    public static void sendlogW(String msg) {
        if (send) {
            Log.w("kkp",msg);
        }
    }


}
