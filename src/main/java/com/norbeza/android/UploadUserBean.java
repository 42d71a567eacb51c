/*
 * Mutable holder that pairs a generic result with encoding settings: frame rate, height, three
 * bitrate ints, an auto-bitrate flag, a track and a keyframe. Each accessor reads or writes its
 * field directly, without checks. Before any setter runs, the ints read 0, autoxbit reads false
 * and result reads null.
 */
package com.norbeza.android;

public class UploadUserBean<T> {

    private  T result;
    private int fps;// 帧率
    private int height;//高
    private int Bit;
    /**
     * halfBit and quarterBit are stored as given; no code here computes them from Bit.
     */
    private int halfBit;
    private int quarterBit;
    private boolean autoxbit;
    private int track;
    private int keyframe;


    public void setResult(T result) {
        this.result = result;
    }

    public T getResult( ) {
        return result;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }



    /**
     * Since the field is named Bit, the parameter bit does not hide it, so no this is needed.
     */
    public void setBit(int bit) {
        Bit = bit;
    }

    public int getBit() {
        return Bit;
    }

    public void setHalfBit(int halfBit) {
        this.halfBit = halfBit;
    }

    public int getHalfBit() {
        return halfBit;
    }

    public void setQuarterBit(int quarterBit) {
        this.quarterBit = quarterBit;
    }

    public int getQuarterBit() {
        return quarterBit;
    }

    public void setAutoxbit(boolean autoxbit) {
        this.autoxbit = autoxbit;
    }

    public boolean isAutoxbit() {
        return autoxbit;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public int getTrack() {
        return track;
    }

    public void setKeyframe(int keyframe) {
        this.keyframe = keyframe;
    }

    public int getKeyframe() {
        return keyframe;
    }
}
