package com.norbeza.android;

/**
 * 录屏 状态 回调
 */
public interface MyScreenStatus {


    /**
     * Reports the recording's frame rate, bitrate, width and height.
     */
    void onScreenEnStatus(int fps ,int bitrate,int width,int height);
}
