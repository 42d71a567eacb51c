/*
 * Collects screen-recording settings through setters and hands them to IKScreenRecordService as
 * intent extras. A caller builds it with a context and an IKRecorderListener, applies setters,
 * then calls startScreenRecording with a result Intent and code. startService packs the settings
 * and a ResultReceiver into the service Intent. File path, file name, bitrate adaptation and the
 * stop and record listeners sit in static members of IKScreenRecordService, reached without an
 * instance. Start, stop and error events all reach the listener through IKRecorderOnError with
 * VCS_EVENT_TYPE codes, even when nothing failed.
 */
package com.norbeza.android.SreenRecorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import com.norbeza.android.Mylog;
import com.norbeza.android.VCS_EVENT_TYPE;

public class IKRecorder  implements MyListener {
    private Activity activity;
    private Context context;
    private int resultCode;
    /**
     * These are the defaults when setScreenDimensions is never called; that method always stores
     * the longer side as the width.
     */
    private int mScreenWidth = 1280;
    private int mScreenHeight = 720;
    private boolean isAudioEnabled = false;
    private boolean isVideoHDEnabled = true;
    private String outputPath;
    private String fileName;
    private int audioBitrate = 0;
    private int audioSamplingRate = 0;
    private FileObserver observer;
    private int smallIco;
    private String notificationTitle;
    private String notificationDescription;
    private boolean shouldShowNotification = false;
    private byte[] byteArray;
    private String notificationButtonText;
    private String audioSource = "MIC";
    private String videoEncoder = "H264";
    /**
     * Set in the constructor from the system display metrics, not from the passed context.
     */
    private int mScreenDensity;
    private boolean enableCustomSettings = false;
    private int videoFrameRate = 10;
    private int videoBitrate  = 1200000;
    private String outputFormat = "MPEG_4";
    private int recoderMode = VCS_EVENT_TYPE.EncoderMode;
    private boolean  alterable = false;
    private boolean xbit = false;
    /**
     * No setter changes this, so the "modetype" extra is always 1.
     */
    private int modetype = 1;
    /**
     * Cleared by release; every use below checks it for null first.
     */
    private IKRecorderListener IKRecorderListener;
    public IKRecorder(Context context,IKRecorderListener callback ) {
        // Kept as the application context. release sets it to null, so stopScreenRecording,
        // isBusyRecording and startScreenRecording must not be called after release.
        this.context = context.getApplicationContext();
        this.IKRecorderListener = callback;
        setScreenDensity();
    }
    public void setOutputPath(String path){
        this.outputPath = path;
    }
    public void setFileName(String name){
        this.fileName = name;
    }

    public void setAudioBitrate(int bitrate){
        this.audioBitrate = bitrate;
    }

    public void setAudioSamplingRate(int samplingRate){
        this.audioSamplingRate = samplingRate;
    }
    public void isAudioEnabled(boolean value){
        this.isAudioEnabled = value;
    }
    public  void setAudioSource (String value){
        this.audioSource = value;
    }
    public void recordHDVideo(boolean value){
        this.isVideoHDEnabled = value;
    }
    public void setVideoEncoder(String encoder){
        this.videoEncoder = encoder;
    }
    public void enableCustomSettings(){
        this.enableCustomSettings = true;
    }
    /**
     * Any listener event after this point is dropped by the null checks.
     */
    public void release(){
        context = null;
        IKRecorderListener = null;
    }
    public void setVideoFrameRate(int frameRate){
        this.videoFrameRate = frameRate;
    }
    public void setVideoBitrate(int videoBitrate){
        this.videoBitrate = videoBitrate;
    }
    public void setOutputFormat(String outputFormat) {
        this.outputFormat =outputFormat;
    }
    public void setalterable(boolean alterable){
        this.alterable = alterable;
    }
    private void setScreenDensity(){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        mScreenDensity = metrics.densityDpi;
    }
    /**
     * Orders the pair so width is the longer side: (720, 1280) and (1280, 720) both store 1280 x
     * 720, and a square (800, 800) stays 800 x 800. The context parameter is not read.
     */
    public void setScreenDimensions(int width, int height, Context context) {
        if(width > height) {
            this.mScreenHeight = height;
            this.mScreenWidth = width;
        }else{
            this.mScreenHeight = width;
            this.mScreenWidth = height;
        }
        Mylog.sendlog(" yppp:: "+mScreenWidth+" x "+mScreenHeight);


    }

    /**
     * Both getters read the service's static state, not this instance's outputPath and fileName
     * fields.
     */
    public String getFilePath(){
        return IKScreenRecordService.getFilePath();
    }
    public String getFileName(){
        return IKScreenRecordService.getFileName();
    }

    /**
     * The Activity is stored but startService does not read it; only resultCode and data reach the
     * service from here.
     */
    public  void startScreenRecording(Intent data, int resultCode, Activity activity) {
        this.resultCode = resultCode;
        this.activity = activity;
        startService(data);
    }

    /**
     * Detaches the service's static record listener first, then calls MyStop, stops the service
     * and reports ScreenRecordStop.
     */
    public void stopScreenRecording(){
        IKScreenRecordService.setRecordListener(null);
        IKScreenRecordService.MyStop();
        context.stopService(new Intent(context, IKScreenRecordService.class));
        if (IKRecorderListener != null) {
            IKRecorderListener.IKRecorderOnError(VCS_EVENT_TYPE.ScreenRecordStop,"stop screen");
        }
        Mylog.sendlog("stopScreenRecording ");
    }

    /**
     * Scans every running service for a class-name match. On newer Android versions
     * getRunningServices returns only the caller's own services, which still covers this check.
     */
    public boolean isBusyRecording(){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IKScreenRecordService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void setNotificationSmallIcon(int icon){
        this.smallIco = icon;
    }

    public void shouldShowNotification(boolean value){
        this.shouldShowNotification = value;

    }

    public void setNotificationTitle(String title){
        this.notificationTitle = title;
    }

    public void setNotificationDescription(String description){
        this.notificationDescription = description;
    }
    public void setNotificationButtonText(String notificationButtonText){
        this.notificationButtonText = notificationButtonText;
    }
    public void setScreenRecoderMode(int mode ){
        Mylog.sendlog("Mode=="+mode);
        this.recoderMode = mode;
    }
    public void setXbit(boolean bit){
        this.xbit = bit;
    }
    /**
     * Goes straight to the service's static setter and does not depend on a recording being
     * started here.
     */
    public void adaptive(int bitadaptive){
        IKScreenRecordService.setBitadaptive(bitadaptive);
    }
    /**
     * Each extra key must be spelled the same way in IKScreenRecordService, including "Mode" and
     * "notificationSmallBitmap".
     */
    private void startService(Intent intent) {
        Intent mIntent = new Intent(context,IKScreenRecordService.class);
        mIntent.putExtra("code",resultCode);
        mIntent.putExtra("data",intent);
        mIntent.putExtra("audio",isAudioEnabled);
        mIntent.putExtra("width",mScreenWidth);
        mIntent.putExtra("height",mScreenHeight);
        mIntent.putExtra("density",mScreenDensity);
        mIntent.putExtra("quality",isVideoHDEnabled);
        mIntent.putExtra("path",outputPath);
        mIntent.putExtra("fileName",fileName);
        mIntent.putExtra("audioBitrate",audioBitrate);
        mIntent.putExtra("audioSamplingRate",audioSamplingRate);
        mIntent.putExtra("Mode",recoderMode);
        mIntent.putExtra("alterable",alterable);
        // The icon is an int resource id even though the key names a bitmap.
        mIntent.putExtra("notificationSmallBitmap",smallIco);
        mIntent.putExtra("notificationTitle",notificationTitle);
        mIntent.putExtra("notificationDescription",notificationDescription);
        mIntent.putExtra("shouldShowNotification",shouldShowNotification);
        mIntent.putExtra("notificationButtonText",notificationButtonText);
        mIntent.putExtra("enableCustomSettings",enableCustomSettings);
        mIntent.putExtra("audioSource",audioSource);
        mIntent.putExtra("videoEncoder",videoEncoder);
        mIntent.putExtra("videoFrameRate",videoFrameRate);
        mIntent.putExtra("videoBitrate",videoBitrate);
        mIntent.putExtra("outputFormat",outputFormat);
        mIntent.putExtra("xbit",xbit);
        mIntent.putExtra("modetype",modetype);
        // new Handler() binds to the calling thread, so onReceiveResult runs there, and that
        // thread must have a Looper.
        mIntent.putExtra("listener", new ResultReceiver(new Handler()) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // A start failure is only a RESULT_OK reply that carries an "errorReason" string.
                // It stops the service and reports ScreenRecordError.
                if(resultCode == Activity.RESULT_OK && resultData.getString("errorReason") != null) {
                    context.stopService(new Intent(context, IKScreenRecordService.class));
                    if (IKRecorderListener!= null) {
                        IKRecorderListener.IKRecorderOnError(VCS_EVENT_TYPE.ScreenRecordError,"start Screen ERROR");
                    }
                }
            }
        });
        // Registered before startService, so the service can reach callback() from the first
        // moment it runs.
        IKScreenRecordService.setStopListener(this);
        context.startService(mIntent);
        // ScreenRecordStart is reported as soon as the start request is sent, before the service
        // replies.
        if (IKRecorderListener != null) {
            IKRecorderListener.IKRecorderOnError(VCS_EVENT_TYPE.ScreenRecordStart,"start Screen");
        }
    }
    /**
     * Called through the stop listener set in startService; reports completion first, then
     * ScreenRecordStop.
     */
    @Override
    public void callback() {
        if (IKRecorderListener != null) {
            IKRecorderListener.IKRecorderOnComplete();
            IKRecorderListener.IKRecorderOnError(VCS_EVENT_TYPE.ScreenRecordStop,"stop Screen");
        }
    }

    /**
     * Sets the service's static ScreenListener, which is separate from the IKRecorderListener
     * given to the constructor; stopScreenRecording clears it.
     */
    public void setIKRecorderListener(ScreenListener listener) {
        IKScreenRecordService.setRecordListener(listener);
    }
}
