/*
 * Callback receiving a video byte array with its size and a long timestamp.
 */
package com.norbeza.android;

public interface  LocalVideoOnFrame {

    void videoOnFrame(byte[] data,int size,long timestamp);
}
