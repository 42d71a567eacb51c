/*
 * Callback receiving a slice of an audio byte buffer with an int timestamp.
 */
package com.norbeza.android;

public interface AudioRecordOnFrame {

    void OnAudioBuffer(byte[] data, int offset, int length, int timestamp);
}
