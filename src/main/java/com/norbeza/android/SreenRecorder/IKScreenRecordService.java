/*
 * Runs one screen recording at a time inside a foreground service. onStartCommand reads the
 * intent's extras, shows the notification, gets a MediaProjection from the result code and data,
 * and hands it to record, which first tears down any earlier recording through MyStop. All
 * recording objects are static, so the static setters, setBitadaptive and MyStop work without the
 * service instance; the methods that touch them synchronize on the class. Both encoder paths
 * report frames through deliver. onDestroy stops everything and then tells the stop listener.
 */
package com.norbeza.android.SreenRecorder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.WindowManager;

import com.norbeza.android.Mylog;
import com.norbeza.android.VCS_EVENT_TYPE;

/**
 * The foreground service that records the screen with the extras IKRecorder sends. In EncoderMode
 * the projection draws through MyMediaEncoder (its renderer holds the frame rate); otherwise it
 * draws straight into VideoMediaCodec's input surface. Encoded frames go to the ScreenListener. A
 * projection that can't be had is reported to the "listener" extra as RESULT_OK with
 * "errorReason".
 */
public class IKScreenRecordService extends Service {
    /**
     * The id is the same on every start, so a new start replaces the existing notification.
     */
    private static final int NOTIFICATION_ID = 0x1a2b;
    private static final String CHANNEL_ID = "screen_record";

    /**
     * Read by deliver and onConfigurationChanged; there is one listener for the whole process.
     */
    private static ScreenListener sRecordListener;
    private static MyListener sStopListener;
    /**
     * Holds the value from the last start intent, or null when that extra was missing.
     */
    private static String sFilePath;
    private static String sFileName;
    private static MyMediaEncoder sMediaEncoder;
    private static VideoMediaCodec sVideoCodec;
    private static VirtualDisplay sVirtualDisplay;
    private static MediaProjection sProjection;
    /**
     * -1 before any start, so any rotation then counts as a change.
     */
    private int mRotation = -1;

    public static String getFilePath() {
        return sFilePath;
    }

    public static String getFileName() {
        return sFileName;
    }

    public static void setRecordListener(ScreenListener listener) {
        sRecordListener = listener;
    }

    /**
     * Told when the service ends a recording that is still running, as when the notification's
     * stop button stops the service; stopScreenRecording stops the recording first.
     */
    public static void setStopListener(MyListener listener) {
        sStopListener = listener;
    }

    /**
     * level: 0 restores the bitrate, -1 halves it, -2 quarters it.
     */
    public static synchronized void setBitadaptive(int level) {
        if (sMediaEncoder != null) {
            sMediaEncoder.resetEncodeinfo(level);
        }
        if (sVideoCodec != null) {
            sVideoCodec.resetEncodeinfo(level);
        }
    }

    /**
     * Tears down in order: the encoder, then the virtual display, then the codec whose input
     * surface that display draws into, then the projection. Each field is set to null, so a repeat
     * call does nothing.
     */
    public static synchronized void MyStop() {
        if (sMediaEncoder != null) {
            sMediaEncoder.stopScreen();
            sMediaEncoder = null;
        }
        if (sVirtualDisplay != null) {
            sVirtualDisplay.release();
            sVirtualDisplay = null;
        }
        if (sVideoCodec != null) {
            sVideoCodec.release();
            sVideoCodec = null;
        }
        if (sProjection != null) {
            sProjection.stop();
            sProjection = null;
        }
    }

    /**
     * Reports the full frame as the crop (left 0, right width, top 0, bottom height), with
     * frameLen as the array's whole length. Reading the listener once keeps a concurrent
     * setRecordListener(null) from landing between the check and the call.
     */
    private static void deliver(byte[] data, int width, int height, long pts) {
        ScreenListener listener = sRecordListener;
        if (listener != null && data != null) {
            listener.onScreenFrame(data, width, height, data.length, pts, 0, width, 0, height);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service gets a null intent; this returns early before any extra is read.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        sFilePath = intent.getStringExtra("path");
        sFileName = intent.getStringExtra("fileName");
        // The service goes foreground before the projection is requested, as recent Android
        // versions require for media projection.
        startForeground(intent);
        ResultReceiver listener = intent.getParcelableExtra("listener");
        Intent data = intent.getParcelableExtra("data");
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // With no data extra, no projection is requested. A missing code defaults to
        // RESULT_CANCELED.
        MediaProjection projection = data == null ? null
                : manager.getMediaProjection(intent.getIntExtra("code", Activity.RESULT_CANCELED), data);
        if (projection == null) {
            if (listener != null) {
                Bundle result = new Bundle();
                result.putString("errorReason", "no media projection");
                listener.send(Activity.RESULT_OK, result);
            }
            return START_NOT_STICKY;
        }
        // Defaults when extras are missing: 1280x720, density 1, 10 fps, 1.2 Mbit/s and
        // EncoderMode.
        record(projection, intent.getIntExtra("width", 1280), intent.getIntExtra("height", 720),
                intent.getIntExtra("density", 1), intent.getIntExtra("videoFrameRate", 10),
                intent.getIntExtra("videoBitrate", 1200000), intent.getIntExtra("Mode", VCS_EVENT_TYPE.EncoderMode));
        // Taken after recording starts, as the baseline that onConfigurationChanged compares
        // against.
        mRotation = rotation();
        return START_NOT_STICKY;
    }

    /**
     * Calls MyStop first, so a second start replaces the running recording instead of adding a
     * second one. In the codec path, prepare must come before createVirtualDisplay, because the
     * display needs the codec's input surface; getBuffer runs last, once the display exists.
     */
    private static synchronized void record(MediaProjection projection, int width, int height, int dpi, int fps, int bitrate, int mode) {
        MyStop();
        sProjection = projection;
        // Android 14 lets a projection capture only once a callback is registered.
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        Mylog.sendlog("screen record " + width + " x " + height + " mode " + mode);
        if (mode == VCS_EVENT_TYPE.EncoderMode) {
            // setVideoBit and setVideoFPS return the encoder, so the chain finishes configuring it
            // before start.
            sMediaEncoder = new MyMediaEncoder(projection, width, height, dpi).setVideoBit(bitrate).setVideoFPS(fps);
            sMediaEncoder.setOnScreenCallBack(IKScreenRecordService::deliver);
            sMediaEncoder.start();
        } else {
            sVideoCodec = new VideoMediaCodec();
            sVideoCodec.setEncoderSize(width, height);
            sVideoCodec.setEncodeInfo(bitrate, fps, 1);
            sVideoCodec.setEncoderListener(IKScreenRecordService::deliver);
            sVideoCodec.prepare();
            sVirtualDisplay = projection.createVirtualDisplay("screen", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, sVideoCodec.getmSurface(), null, null);
            sVideoCodec.getBuffer();
        }
    }

    private void startForeground(Intent intent) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8 on; the channel is created again on every start with
            // the same id.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // 0 means no icon was sent, so a system icon is used instead.
        int icon = intent.getIntExtra("notificationSmallBitmap", 0);
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.presence_video_online).setOngoing(true);
        // Without this extra, the notification has only the icon and the ongoing flag: no title,
        // no text and no stop button.
        if (intent.getBooleanExtra("shouldShowNotification", false)) {
            builder.setContentTitle(intent.getStringExtra("notificationTitle"))
                    .setContentText(intent.getStringExtra("notificationDescription"));
            // The button broadcasts to IKNotificationReceiver. Recent Android versions require
            // PendingIntents to declare mutability, hence FLAG_IMMUTABLE.
            PendingIntent stop = PendingIntent.getBroadcast(this, 0, new Intent(this, IKNotificationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, intent.getStringExtra("notificationButtonText"), stop).build());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the service type is passed here as media projection.
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * The screen's rotation in degrees goes to the listener whenever it changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Compared with the last rotation seen, so configuration changes that don't rotate the
        // screen send nothing.
        int rotation = rotation();
        ScreenListener listener = sRecordListener;
        if (rotation != mRotation && listener != null) {
            listener.onScreenOrientation(rotation);
        }
        mRotation = rotation;
    }

    private int rotation() {
        // getRotation returns 0 to 3 in quarter turns; multiplying by 90 gives 0, 90, 180 or 270.
        return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
    }

    @Override
    public void onDestroy() {
        // Read before MyStop clears sProjection, since only a recording that was running triggers
        // the stop listener.
        boolean recording = sProjection != null;
        MyStop();
        // Passing true also removes the notification.
        stopForeground(true);
        if (recording && sStopListener != null) {
            sStopListener.callback();
        }
        super.onDestroy();
    }
}
