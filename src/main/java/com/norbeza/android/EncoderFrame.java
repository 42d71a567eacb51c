/*
 * Callback taking encoded bytes with their length and a presentation timestamp.
 */
package com.norbeza.android;

public interface EncoderFrame {

    void pushFrame(long presentationTimeUs, int length, byte[] data);
}
