/*
 * Mutable holder that pairs a generic result with one track's encoding settings, a raw YUV byte
 * array and a MyEncoder. Each accessor reads or writes its field directly, with no validation or
 * derived values. Until a setter runs, ints read 0, autoxbit reads false, and result, yuv and
 * myEncoder read null.
 */
package com.norbeza.android;

public class TrackUserBean<T> {

    private  T result;
    private int fps;// 帧率
    private int height;//高
    /**
     * Nothing here derives halfBit or quarterBit from Bit; each of the three is set on its own.
     */
    private int Bit;
    private int halfBit;
    private int quarterBit;
    private boolean autoxbit;
    private int track;
    private int keyframe;
    private int width;
    /**
     * setYuv stores the caller's array reference, so later writes to that array show through
     * getYuv.
     */
    private byte[] yuv;
    /**
     * Stays null until setMyEncoder is called, so callers of getMyEncoder must handle null.
     */
    private MyEncoder myEncoder =null;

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
     * The field is spelled Bit, so the lowercase parameter does not shadow it and the assignment
     * needs no this.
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

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setYuv(byte[] yuv) {
        this.yuv = yuv;
    }

    public byte[] getYuv() {
        return yuv;
    }

    public MyEncoder getMyEncoder() {
        return myEncoder;
    }

    public void setMyEncoder(MyEncoder myEncoder) {
        this.myEncoder = myEncoder;
    }
}
