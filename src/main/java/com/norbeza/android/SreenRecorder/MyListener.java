package com.norbeza.android.SreenRecorder;

/**
 * Told when a screen recording has finished.
 */
public interface MyListener {
    void callback();
}
