/*
 * The Java side of a native library. Native methods cover SDK setup, tracing, decoder choice,
 * options, OSD and YUV/RGBA conversion. openEvent passes this object and its class path to native
 * code. event_cb and on_event turn events into Handler messages. callFrameToJAVA, callAudioToJAVA
 * and callPcmToJAVA forward video frames and PCM to whichever callback is set. releaseSDK drops
 * the Handler and all three callbacks, after which these relays deliver nothing.
 */
package com.norbeza.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.charset.Charset;

public class anylive {

    private IVCSCB dataCb = null;
    private Handler mHander = null;
    private LocalAudioOnFrame localAudioOnFrame = null;
    private AudioRecordOnFrame recordAudioOnFrame = null;
    static{

        // Runs when the class is first initialized; if loading fails, it throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("anylive.3.3.3");
    }
    public native void RegisterSDK();//注册SDK

    public static native void initSystem();

    public static native void clearSystem();

    public static native String getVersion();

    public static native void printTrace(String message);

    public static native int useHwDecoder(boolean enable);

    public static native int getcurrentDecoder();

    public static native int openTrace(String path, int level);

    public static native void closeTrace();

    public static native int openEvent(anylive vcsjni, String className);

    public static native int getSupportHwDecodec();

    public static native void setEvent();

    public static native int setRoomOutput(int room, int output);

    public static native int input(int type, long timestamp, int width, int height, byte[] data);

    public static native int yuvscale(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    public native byte[] CovertI40TYV12(byte[] data, int width, int height);

    public native void compressYUV(byte[] data, byte[] dataOut, int width, int height, int targetWidth, int targetHeight, int rotate, int mode, boolean isFilp);

    public native void compressYUV2(byte[] data, byte[] dataOut, int width, int height, int targetWidth, int targetHeight, int rotate, boolean isFilp);

    public native byte[] cropYUV(byte[] data, int width, int height, int cropX, int cropY, int cropWidth, int cropHeight);

    public native void getFrame();

    public static native String getReturnstr();

    public static native String getDebugstr();

    public static native int getopt(int type, int key, int value, String text);

    public static native int setopt(int type, int key, int value, String text);

    private byte[] encodeUTF8(String text) {
        return text.getBytes(UTF8_CHARSET);
    }

    /**
     * Stores the Handler before registering with native code. setdataCb also calls openEvent, so
     * either setter registers this object.
     */
    public void setEventCb(Handler cb){
        mHander = cb;
        setEvent();
        openEvent(this, "com/norbeza/android/anylive");
    }
    public void setdataCb(IVCSCB cb){

        dataCb = cb;
        openEvent(this, "com/norbeza/android/anylive");

    }
    public void setLocalAudioOnFrame(LocalAudioOnFrame cb){

        localAudioOnFrame = cb;
    }

    /**
     * new String(byte[], Charset) replaces malformed UTF-8 sequences instead of throwing.
     */
    private String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Posts to mHander under the keys "lparam", "wparam" and "str"; dropped while no mHander is set
     * (before setEventCb, after releaseSDK). bstrParm must be non-null.
     */
    public void event_cb(int msgtype, int lparam, int wparam, byte[] bstrParm){
        Message msg = new Message();
        msg.what = msgtype;
        Bundle bundle = new Bundle();
        bundle.putInt("lparam", lparam);
        bundle.putInt("wparam", wparam);
        bundle.putString("str", decodeUTF8(bstrParm));
        msg.setData(bundle);

        // Reading mHander once into a local means a releaseSDK between the check and the send
        // cannot null it under this call.
        Handler handler = mHander;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
    /**
     * The message layout matches event_cb, but the text arrives already as a String and is stored
     * as given, including null.
     */
    public void on_event(int msgtype, int lparam, int wparam, String bstrParm){
        Message msg = new Message();
        msg.what = msgtype;
        Bundle bundle = new Bundle();
        bundle.putInt("lparam", lparam);
        bundle.putInt("wparam", wparam);
        bundle.putString("str", bstrParm);
        msg.setData(bundle);

        Handler handler = mHander;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
    /**
     * Declared after the methods that use it, but as an instance field it is set before any of
     * them can run.
     */
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private String trackBin = "";
    private int intState = 0;
    private long longState = 0;
    // I420 (planar) to NV12-style semi-planar: copy Y, then interleave U and V
    private void yuv420pTo420sp(byte[] src, byte[] dest, int srcWidth, int srcHeight) {
        if (src == null || dest == null) {
            return;
        }
        int i;
        // The Y plane is width*height bytes, and U and V each hold a quarter of that; dest must
        // hold at least 1.5 times iLen. For 4x2 input iLen is 8: U is src[8..9], V starts at
        // 8*1.25 = 10, and dest[8..11] becomes U0, V0, U1, V1.
        int iLen = srcWidth * srcHeight;
        System.arraycopy(src, 0, dest, 0, iLen);
        for (i = 0; i < iLen / 4; i++) {
            dest[(i * 2) + iLen] = src[i + iLen];
            dest[((i * 2) + iLen) + 1] = src[(int) (i + iLen * 1.25)];
        }
    }


    /**
     * Writes the binary digits of the absolute value into trackBin. For 5 this is "101". For -5
     * the loop gives "101" with i = 3, then prefixes 8 - 3 = 5 ones to give "11111101". Zero
     * leaves an empty string. Integer.MIN_VALUE stays negative after negation, so the loop is
     * skipped and eight ones are written.
     */
    public void int2Binary(int number) {
        boolean isNegative = false;
        if (number < 0) {
            isNegative = true;
        }
        String binary = "";
        if (isNegative) {
            number = -number;
        }
        int i = 0;
        while (number > 0) {
            if (number % 2 != 0) {
                binary = "1" + binary;
            } else {
                binary = "0" + binary;
            }
            number /= 2;
            i++;
        }
        if (isNegative) {
            for (int j = 0; j < 8 - i; j++) {
                binary = "1" + binary;
            }
        }
        trackBin = binary;
    }
    public  void setmyTrack(int nMode,int nIndex){
    }
    public static native void initOsd(int screenwidth, int screenheight, int segmentwidth, int segmentheight, int avg_Y, int avg_uv);

    public static native void addOsd(byte[] colors, byte[] alpha, String str);

    public static native void releaseOsd();

    public static native int setDataType(int ajusttmp);

    public static native int setDelay(int delayTime);

    public static native void setVolumePlayer(int vol);

    public static native int misc(int type, int key, int value, String text);

    public native void RGBAToYUV(byte[] data, byte[] dataOut, int width, int height, int targetWidth, int targetHeight, int rotate, int mode, boolean isFilp, boolean isCut);

    public native void RGBAToYUV2(byte[] dataIn, byte[] dataOut, int width, int height, int targetWidth, int targetHeight, int rotate, boolean isFilp);

    public native void portraitcropYUV(byte[] data, byte[] dataOut, int width, int height, int targetWidth, int targetHeight, int mwidth, int mheight, boolean isFilp);

    public native void RGBAToYUV2Crop(byte[] data, byte[] dataOut, int width, int height, int targetWidth, int targetHeight, int rotate, boolean isFilp, int cropX, int cropY);

    public static native int yuvI420ToNV21(byte[] src, byte[] dst, int srcW, int srcH);
    public static native int yuvI420ToNV12(byte[] src, byte[] dst, int srcW, int srcH);

    public static native void rotateYv12Degree90(byte[] input, int width, int height, byte[] output,boolean turn);

    /**
     * The trailing argument b is not passed on, and frames are dropped until setdataCb supplies a
     * callback.
     */
    public void callFrameToJAVA(byte[] y,byte[] u,byte[] v,int width,int height,int dataType,int clientId,int videoHandle,int type, int b) {
        if (dataCb != null) {
            dataCb.VCS_ClientFrame_Callback(y, u,v, width,height,dataType, clientId, videoHandle, type);
        }
    }

    public void callAudioToJAVA(byte[] pcm,int pcmLen,int timestamp) {
        if (localAudioOnFrame != null) {
            localAudioOnFrame.audioOnFrame(pcm, pcmLen, timestamp);
        }
    }

    /**
     * mHander must be non-null here, so setEventCb has to come first.
     * removeCallbacksAndMessages(null) drops queued event messages before the reference is
     * cleared.
     */
    public void releaseSDK(){
        mHander.removeCallbacksAndMessages(null);
        mHander = null;
        dataCb =  null;
        localAudioOnFrame = null;
        recordAudioOnFrame = null;
    }

    /**
     * Passes PCM with its sample rate and bit depth to recordAudioOnFrame, which only
     * setRecordAudioOnFrame sets.
     */
    public void callPcmToJAVA(byte[] pcm,int len,int SampleRate,int BitsPerSample) {

        if (recordAudioOnFrame != null) {
            recordAudioOnFrame.OnAudioBuffer(pcm,len,SampleRate,BitsPerSample);
        }
    }

    public void setRecordAudioOnFrame(AudioRecordOnFrame cb){
        recordAudioOnFrame = cb;
    }

}
