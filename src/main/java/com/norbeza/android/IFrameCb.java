/*
 * Callback receiving a frame byte array with its width, height and time.
 */
package com.norbeza.android;

public interface IFrameCb {

    public void onFrame(byte[] data, int width, int height, long time);
}
