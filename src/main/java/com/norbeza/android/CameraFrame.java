/*
 * Callback receiving a slice of a frame byte array, a long time and an int attr.
 */
package com.norbeza.android;

public interface CameraFrame {

    void onFrame(byte[] data, int offset, int length, long time, int attr);
}
