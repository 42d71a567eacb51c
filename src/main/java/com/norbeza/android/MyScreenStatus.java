package com.norbeza.android;

/**
 * 录屏 状态 回调
 */
public interface MyScreenStatus {


    /**
     * Reports code together with bitrate, pth and answer as plain ints.
     */
    void onScreenEnStatus(int code ,int bitrate,int pth,int answer);
}
