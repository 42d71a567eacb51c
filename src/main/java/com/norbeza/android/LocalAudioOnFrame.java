/*
 * Callback receiving an audio byte buffer along with the ints s and size.
 */
package com.norbeza.android;

public interface LocalAudioOnFrame {

    void audioOnFrame(byte[] buffer, int s,int size);
}
