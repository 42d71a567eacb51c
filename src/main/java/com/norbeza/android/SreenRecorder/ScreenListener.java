/*
 * Receives captured screen frames with their size, length, pts and edge bounds, plus status and
 * orientation changes.
 */
package com.norbeza.android.SreenRecorder;

public interface ScreenListener {
    void onScreenFrame(byte[] data, int screenWidth, int screenHeight, int frameLen, long pts, int left, int right, int top, int bottom);
    void onStatusinfo(int ngsFrameDrop, String rcvFrameInfo);
    void onScreenOrientation(int orientation);
}
