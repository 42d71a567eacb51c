/*
 * Wraps the native anylive engine for one activity. Most methods pack their arguments into
 * anylive.setopt, getopt or misc, with a target id first, the OPT_ key second, an int value third
 * and any extra as text; the key values must match what the engine expects. The class also drives
 * the legacy Camera: OpenCamera picks and configures it, startCameraPreview attaches a target, and
 * onPreviewFrame fans NV21 frames out to the callbacks and the engine. Screen recording goes
 * through an IKRecorder that VCS_InitScreenRecorder creates, and every recorder setter depends on
 * it. Encoded screen frames enter the engine through mScreenListener.
 */
package com.norbeza.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.gson.Gson;
import com.norbeza.android.InterfaceHelper.IAudioModeListener;
import com.norbeza.android.SreenRecorder.IKRecorder;
import com.norbeza.android.SreenRecorder.IKRecorderListener;
import com.norbeza.android.SreenRecorder.ScreenListener;
import com.norbeza.android.audioHelper.MyAudioMangerHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The media engine's API: drives the anylive natives, the camera, the screen recorder and the
 * audio routing. Native events come through a Handler on the activity's main looper: events 10
 * and 34 go to the AudioStatusInfo, all others to the IVCSCB. Calls without a native of their own
 * go through setopt/getopt/misc with the OPT_ keys below; a result of 0 or more is success.
 */
public class VcsApi implements Camera.PreviewCallback, MyAudioMangerHelper.telePhoneStatus {
    // misc(port, key, 0, "host|sdkNo|session") gives the room handle
    public static final int OPT_ROOM_CREATE = 0x101;
    // misc(room, key, streamId, ""); the connected event follows
    public static final int OPT_ROOM_JOIN = 0x102;
    public static final int OPT_ROOM_EXIT = 0x103;
    // setopt(room, key, 0 send | 1 stop, streamId)
    public static final int OPT_SEND_AUDIO = 0x104;
    /**
     * Takes the same arguments as OPT_SEND_AUDIO.
     */
    public static final int OPT_SEND_VIDEO = 0x105;
    // getopt(0, key, 0, ""): posts event 32, 33 or 34
    public static final int OPT_UPLOAD_STATUS = 0x106;
    public static final int OPT_RECV_STATUS = 0x107;
    public static final int OPT_AUDIO_STATUS = 0x108;
    // misc(sdkNo, key, seconds, "up|down"): posts event 8 strings, then "none"
    public static final int OPT_PROBE = 0x109;
    // misc(sdkNo, key, streamId, json)
    public static final int OPT_SEND_MESSAGE = 0x10A;
    // setopt(target, key, value, text), kept by the engine
    public static final int OPT_PICKER = 0x120;
    public static final int OPT_FILTER = 0x121;
    public static final int OPT_NO_PICK_AUDIO = 0x122;
    public static final int OPT_TRACK = 0x123;
    public static final int OPT_TRACK_SYNC = 0x124;
    public static final int OPT_TRACK_UPLOAD = 0x125;
    public static final int OPT_MCU_TRACK = 0x126;
    public static final int OPT_MULTI_STREAM = 0x127;
    public static final int OPT_CLOSE_HIGH_STREAM = 0x128;
    public static final int OPT_SEND_STREAMS = 0x129;
    public static final int OPT_KICKOUT = 0x12A;
    public static final int OPT_ROOM_XBITRATE = 0x12B;
    public static final int OPT_TRACK_XBITRATE = 0x12C;
    public static final int OPT_XDELAY = 0x12D;
    public static final int OPT_PLC = 0x12E;
    public static final int OPT_DUPLICATE_UPLOAD = 0x12F;
    public static final int OPT_USE_THREAD = 0x130;
    public static final int OPT_DEFAULT_LABEL = 0x131;
    public static final int OPT_VIDEO_OUTPUT = 0x132;
    public static final int OPT_MIN_STREAM = 0x133;
    public static final int OPT_MIN_ENCODER_SOFT = 0x134;
    public static final int OPT_SOFT_ENCODER = 0x135;
    public static final int OPT_SOFT_ENCODER_LEVEL = 0x136;
    public static final int OPT_FPS_DEBUG = 0x137;
    public static final int OPT_CENTER_INSIDE = 0x138;
    public static final int OPT_SEI = 0x139;
    public static final int OPT_EXTERNAL_FRAME = 0x13A;
    public static final int OPT_TRACK_SEI_LABEL = 0x13B;
    public static final int OPT_PUSH_TRACK = 0x13C;
    public static final int OPT_MIRROR = 0x13D;
    public static final int OPT_DEBUG_LOG = 0x13E;
    public static final int OPT_AUDIO_CHANNELS = 0x140;
    public static final int OPT_AUDIO_SAMPLERATE = 0x141;
    public static final int OPT_AUDIO_OUTPUT = 0x142;
    public static final int OPT_AUDIO_ENCODE = 0x143;
    public static final int OPT_FREQUENCY_SHIFT = 0x144;
    public static final int OPT_VAD = 0x145;
    public static final int OPT_DENOISE = 0x146;
    public static final int OPT_AGC = 0x147;
    public static final int OPT_AEC = 0x148;
    public static final int OPT_VOICE_EXCI = 0x149;
    public static final int OPT_AUDIO_CTL = 0x14A;
    public static final int OPT_AUDIO_PAUSE = 0x14B;
    public static final int OPT_LOCAL_AUDIO = 0x14C;

    /**
     * Told when screen recording starts (144), stops (145) or fails (146), and when it completes.
     */
    public interface ScreenRecordListener extends IKRecorderListener {
    }

    /**
     * Used for the audio manager helper and for screen dimensions; room events use the activity
     * passed to VCS_SetRoomEvent.
     */
    private final Activity mActivity;
    /**
     * The instance side of the engine (registration, callbacks, frames); its other calls are
     * static.
     */
    private final anylive mAnylive = new anylive();
    private IVCSCB mRoomCb;
    private AudioStatusInfo mAudioStatusInfo;
    /**
     * Also marks that event handling was set up, which VCS_Cleanup checks before calling
     * releaseSDK.
     */
    private Handler mEventHandler;
    private MyAudioMangerHelper mAudioHelper;

    /**
     * Package-private, so other classes in this package can reach the open camera; null while
     * closed.
     */
    Camera mCamera;
    private boolean mBackCamera = false;
    private int mCameraId = 0;
    /**
     * Sensor orientation in degrees from CameraInfo; captureType picks the frame type from it.
     */
    private int mCameraOrientation = 0;
    /**
     * Requested values; the camera may deliver another size, which is stored in mFrameW and
     * mFrameH.
     */
    private int mPreviewW = 1280, mPreviewH = 720, mPreviewFps = 25;
    /**
     * Size the camera actually delivers. Both are 0 before the first OpenCamera, which
     * VCS_setCameraFocus checks.
     */
    private int mFrameW, mFrameH;
    private Object mPreviewView;
    private SurfaceTexture mDummyTexture;
    /**
     * mDeliverFrames feeds CameraFrame, mPreviewing remembers a running preview for resume and
     * camera switching, and mCapturing feeds the engine.
     */
    private boolean mDeliverFrames, mPreviewing, mCapturing;
    private CameraFrame mCameraFrame;
    private realPreviewSize mRealSize;
    private LocalVideoOnFrame mLocalVideo;
    private VideoOrientationInfo mOrientationInfo;

    private IKRecorder mRecorder;
    private ScreenRecordListener mScreenRecordListener;
    private MyScreenStatus mScreenStatus;
    /**
     * Copies of what the recorder was given, reported to MyScreenStatus at start. The setters
     * update them only while a recorder exists.
     */
    private int mRecordW = 1280, mRecordH = 720, mRecordFps = 10, mRecordBitrate = 1200000;

    public VcsApi(Activity activity) {
        mActivity = activity;
    }

    /**************************************** engine, events ****************************************/

    public void VCS_RegisterSDK() {
        mAnylive.RegisterSDK();
    }

    public void VCS_Init() {
        anylive.initSystem();
        // This object is the helper's phone-status listener, which is how OnCtrlSpeaker hears
        // about calls.
        mAudioHelper = new MyAudioMangerHelper(mActivity, this);
        mAudioHelper.StartAudioManager();
    }

    public void VCS_Cleanup() {
        // releaseSDK runs only after VCS_SetRoomEvent. Clearing the handler means a second cleanup
        // skips it.
        if (mEventHandler != null) {
            mAnylive.releaseSDK();
            mEventHandler = null;
        }
        // clearSystem and closeTrace run on every call, even when VCS_Init never ran.
        anylive.clearSystem();
        anylive.closeTrace();
        if (mAudioHelper != null) {
            mAudioHelper.StopAudioManger();
            mAudioHelper = null;
        }
    }

    public void VCS_openTrace(String path, int level) {
        anylive.openTrace(path, level);
    }

    public void VCS_setDebugLog(String path) {
        anylive.setopt(0, OPT_DEBUG_LOG, 1, path);
    }

    public void VCS_SetRoomEvent(int room, IVCSCB cb, Activity activity) {
        mRoomCb = cb;
        // Events are posted to the activity's main looper, so callbacks run on the UI thread. A
        // later call replaces both the handler and the callback.
        mEventHandler = new Handler(activity.getMainLooper(), this::onEvent);
        mAnylive.setEventCb(mEventHandler);
    }

    public void VCS_SetPicDataEvent(int room, IVCSCB cb, Activity activity) {
        mAnylive.setdataCb(cb);
    }

    public void VCS_SetAudioEventCallback(AudioStatusInfo info) {
        mAudioStatusInfo = info;
    }

    /**
     * Reads lparam, wparam and str from the message's Bundle; missing keys give 0 and null. It
     * returns true, so every message counts as handled whether or not a callback got it. For
     * example, RPT_AUDIOINF with no AudioStatusInfo set is dropped rather than passed to the room
     * callback.
     */
    private boolean onEvent(Message msg) {
        Bundle data = msg.getData();
        int lParam = data.getInt("lparam");
        int wParam = data.getInt("wparam");
        String str = data.getString("str");
        if (msg.what == VCS_EVENT_TYPE.RPT_SPEECH_STATE || msg.what == VCS_EVENT_TYPE.RPT_AUDIOINF) {
            if (mAudioStatusInfo != null) {
                mAudioStatusInfo.OnAudioStatusInfo(msg.what, lParam, wParam, str);
            }
        } else if (mRoomCb != null) {
            mRoomCb.VCS_RoomeVent_Callback(msg.what, lParam, wParam, str);
        }
        return true;
    }

    /**
     * Frames waiting in the engine come back through VCS_ClientFrame_Callback on this thread.
     */
    public void VCS_getClientFrame() {
        mAnylive.getFrame();
    }

    public void VCS_GetUploadStatus() {
        // The status arrives later as an event, not as the return value.
        anylive.getopt(0, OPT_UPLOAD_STATUS, 0, "");
    }

    public void VCS_GetRecvStatus() {
        anylive.getopt(0, OPT_RECV_STATUS, 0, "");
    }

    public void VCS_GetAudioRecvStatus() {
        anylive.getopt(0, OPT_AUDIO_STATUS, 0, "");
    }

    /**************************************** room, streams ****************************************/

    public int VCS_CreateRoom(String address, int port, String sdkNo, String session) {
        // The port goes as the id. For example, host "media", sdkNo "7" and session "s1" become
        // the text "media|7|s1".
        return anylive.misc(port, OPT_ROOM_CREATE, 0, address + "|" + sdkNo + "|" + session);
    }

    public int VCS_JoniRoom(int room, int streamId) {
        // Returns the engine's result, where 0 or more means success.
        return anylive.misc(room, OPT_ROOM_JOIN, streamId, "");
    }

    public void VCS_ExitRoom(int room) {
        anylive.misc(room, OPT_ROOM_EXIT, 0, "");
    }

    public int VCS_EnableSendAudio(int room, int streamId, int flag) {
        // The stream id travels as decimal text, so 3 becomes "3".
        return anylive.setopt(room, OPT_SEND_AUDIO, flag, "" + streamId);
    }

    public int VCS_EnableSendVideo(int room, int streamId, int flag) {
        return anylive.setopt(room, OPT_SEND_VIDEO, flag, "" + streamId);
    }

    public void VCS_set_picker(int flag, int sdkNo) {
        anylive.setopt(sdkNo, OPT_PICKER, flag, "");
    }

    public void VCS_set_filter(int flag, int sdkNo) {
        anylive.setopt(sdkNo, OPT_FILTER, flag, "");
    }

    public void VCS_No_Pick_Audio(int noPick) {
        anylive.setopt(0, OPT_NO_PICK_AUDIO, noPick, "");
    }

    public void VCS_set_track(int mask, int sdkNo) {
        anylive.setopt(sdkNo, OPT_TRACK, mask, "");
    }

    public void VCS_set_track_sync(int mask, int sdkNo) {
        anylive.setopt(sdkNo, OPT_TRACK_SYNC, mask, "");
    }

    public void VCS_set_track_upload(int mask, int track) {
        // Here the first argument is a track, not an sdkNo.
        anylive.setopt(track, OPT_TRACK_UPLOAD, mask, "");
    }

    public void VCS_MCUDefaultTrack(int mask) {
        anylive.setopt(0, OPT_MCU_TRACK, mask, "");
    }

    public void VCS_Use_MultiStream(boolean multi) {
        anylive.setopt(0, OPT_MULTI_STREAM, multi ? 1 : 0, "");
    }

    public void VCS_Close_High_Stream(boolean close) {
        anylive.setopt(0, OPT_CLOSE_HIGH_STREAM, close ? 1 : 0, "");
    }

    public void VCS_SendVideoStream(int bits) {
        anylive.setopt(0, OPT_SEND_STREAMS, bits, "");
    }

    public void VCS_SendMessage(int sdkNo, int streamId, String json) {
        anylive.misc(sdkNo, OPT_SEND_MESSAGE, streamId, json);
    }

    public void VCS_kickout(int sdkNo) {
        anylive.setopt(sdkNo, OPT_KICKOUT, 1, "");
    }

    public void VCS_Probe(int upSpeed, int downSpeed, int second, int sdkNo) {
        // The seconds go as the value and the speeds as text, so 500 and 2000 become "500|2000".
        anylive.misc(sdkNo, OPT_PROBE, second, upSpeed + "|" + downSpeed);
    }

    public void VCS_SetRoomXBitrate(int room, int xBitrate) {
        anylive.setopt(room, OPT_ROOM_XBITRATE, xBitrate, "");
    }

    public void VCS_setXbitate(int track, int bitrate) {
        anylive.setopt(track, OPT_TRACK_XBITRATE, bitrate, "");
    }

    public void VCS_SetRoomXdelay(boolean enable) {
        anylive.setopt(0, OPT_XDELAY, enable ? 1 : 0, "");
    }

    public void VCS_SetRoomPlc(int id, int plc) {
        anylive.setopt(id, OPT_PLC, plc, "");
    }

    /**
     * key is VCS_SET_ADAPT_BITRATE or VCS_SET_ENQUALITY.
     */
    public void VCS_setParams(int key, int value1, int value2, String text) {
        // value2 goes as the target id and value1 as the value, the reverse of the parameter
        // order.
        anylive.setopt(value2, key, value1, text);
    }

    public void VCS_setDuplteUploadConfif(List<UploadUserBean> userList) {
        // The list size goes as the id and its Gson JSON as text; a null list throws here.
        anylive.setopt(userList.size(), OPT_DUPLICATE_UPLOAD, 1, new Gson().toJson(userList));
    }

    public void VCS_setUseThread(boolean useThread) {
        anylive.setopt(0, OPT_USE_THREAD, useThread ? 1 : 0, "");
    }

    public void VCS_setDefaultLable(int label) {
        anylive.setopt(0, OPT_DEFAULT_LABEL, label, "");
    }

    public void VCS_setSaveFrameForTest(int flag, String dir) {
        // The key comes from VCS_EVENT_TYPE rather than from the OPT_ keys.
        anylive.setopt(0, VCS_EVENT_TYPE.SAVEFILEPATH, flag, dir);
    }

    /**************************************** video encode, decode ****************************************/

    public void VCS_CreateVideoOutput(int width, int height, int fps, int bitrate, int count) {
        // count goes as the id and bitrate as the value. For example, 1280, 720 and 25 fps become
        // "1280x720@25".
        anylive.setopt(count, OPT_VIDEO_OUTPUT, bitrate, width + "x" + height + "@" + fps);
    }

    public void VCS_setMinStreamInfo(int height, int bitrate, int fps) {
        // Height goes as the id, bitrate as the value and fps as text.
        anylive.setopt(height, OPT_MIN_STREAM, bitrate, "" + fps);
    }

    public void VCS_MinEncoderSoft(boolean soft) {
        anylive.setopt(0, OPT_MIN_ENCODER_SOFT, soft ? 1 : 0, "");
    }

    public void VCS_UserSoftEncoder(boolean soft) {
        anylive.setopt(0, OPT_SOFT_ENCODER, soft ? 1 : 0, "");
    }

    public void VCS_setSoftEncoderLevel(int level) {
        anylive.setopt(0, OPT_SOFT_ENCODER_LEVEL, level, "");
    }

    public void VCS_FPSPrintDebug(boolean print) {
        anylive.setopt(0, OPT_FPS_DEBUG, print ? 1 : 0, "");
    }

    public void VCS_Use_Center_Inside(boolean centerInside) {
        anylive.setopt(0, OPT_CENTER_INSIDE, centerInside ? 1 : 0, "");
    }

    /**
     * The AVC encoders of this device.
     */
    public int VCS_getEncoderCounts() {
        int count = 0;
        // Adds one for each encoder that lists video/avc among its types, hardware and software
        // alike.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase("video/avc")) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public void VCS_Update_SEI(int angle) {
        anylive.setopt(0, OPT_SEI, angle, "");
    }

    public void VCS_Set_Sei_Lable_For_Track(int track, int angle) {
        anylive.setopt(track, OPT_TRACK_SEI_LABEL, angle, "");
    }

    public void VCS_ExternalFrame(boolean external) {
        anylive.setopt(0, OPT_EXTERNAL_FRAME, external ? 1 : 0, "");
    }

    /**
     * Encoded frames go in as screen frames, on the track chosen just before.
     */
    public void VCS_Push_Encode_Frame(long stamp, int track, byte[] data) {
        anylive.setopt(0, OPT_PUSH_TRACK, track, "");
        // Width and height are passed as 0, since the data is already encoded.
        anylive.input(VCS_EVENT_TYPE.VIDEO_SCREEN_0, stamp, 0, 0, data);
    }

    /**
     * NV21 frames that come from outside instead of the camera; the native side needs nothing of
     * the beauty environment, so beautyEnvExists isn't passed on.
     */
    public void VCS_InputData(byte[] frame, int width, int height, long stamp, boolean beautyEnvExists) {
        // The frame type follows the open camera's orientation, or VIDEO_CAMERA_0 if no camera was
        // ever opened, because mCameraOrientation starts at 0.
        anylive.input(captureType(), stamp, width, height, frame);
    }

    public int VCS_getHWSupport() {
        return anylive.getSupportHwDecodec();
    }

    public void VCS_setUseHwDecoder(boolean use) {
        anylive.useHwDecoder(use);
    }

    public int VCS_getCurrentDecoder() {
        return anylive.getcurrentDecoder();
    }

    /**************************************** audio ****************************************/

    public void VCS_setAudioChannels(int channels) {
        anylive.setopt(0, OPT_AUDIO_CHANNELS, channels, "");
    }

    public void VCS_setAudioSamplerate(int sampleRate) {
        anylive.setopt(0, OPT_AUDIO_SAMPLERATE, sampleRate, "");
    }

    public void VCS_CreateAudioOutput(int bitrate) {
        anylive.setopt(0, OPT_AUDIO_OUTPUT, bitrate, "");
    }

    public void VCS_setAudioEncodeType(int type) {
        anylive.setopt(0, OPT_AUDIO_ENCODE, type, "");
    }

    public void VCS_FrequencyShifter(int shift) {
        anylive.setopt(0, OPT_FREQUENCY_SHIFT, shift, "");
    }

    public void VCS_SetOutPutVad(int sdkNo, int vad) {
        anylive.setopt(sdkNo, OPT_VAD, vad, "");
    }

    public void VCS_SteOutputDen(int sdkNo, int denoise) {
        anylive.setopt(sdkNo, OPT_DENOISE, denoise, "");
    }

    public void VCS_SetOutputAgc(int sdkNo, int agc) {
        anylive.setopt(sdkNo, OPT_AGC, agc, "");
    }

    public void VCS_SetOutputAec(int sdkNo, int aec) {
        anylive.setopt(sdkNo, OPT_AEC, aec, "");
    }

    public void VCS_openVoiceExci(boolean open) {
        anylive.setopt(0, OPT_VOICE_EXCI, open ? 1 : 0, "");
    }

    public void VCS_Audio_CTL(boolean auto) {
        anylive.setopt(0, OPT_AUDIO_CTL, auto ? 1 : 0, "");
    }

    public void VCS_setVolumePlayer(int gain) {
        anylive.setVolumePlayer(gain);
    }

    /**
     * Off routes to the earpiece, or to a wired headset when one is plugged in.
     */
    public void VCS_setSpeakerOn(boolean on) {
        SwitchRouter(on ? VCS_EVENT_TYPE.SPEAKER_ROUTER : VCS_EVENT_TYPE.HEADSET_ROUTER);
    }

    public void SwitchRouter(int router) {
        // Does nothing before VCS_Init or after VCS_Cleanup.
        if (mAudioHelper != null) {
            mAudioHelper.SwitchRouter(router);
        }
    }

    public void setAudioCurrentModeCallback(IAudioModeListener listener) {
        if (mAudioHelper != null) {
            // The helper reports the current mode to the listener; without VCS_Init nothing is
            // reported.
            mAudioHelper.getCurrentMode(listener);
        }
    }

    /**
     * A phone call takes the audio while isDisable is true.
     */
    @Override
    public void OnCtrlSpeaker(boolean isDisable) {
        // 1 pauses the engine's audio, 0 resumes it.
        anylive.setopt(0, OPT_AUDIO_PAUSE, isDisable ? 1 : 0, "");
    }

    public void openLocalAudioFrame(boolean open) {
        anylive.setopt(0, OPT_LOCAL_AUDIO, open ? 1 : 0, "");
    }

    public void setLocalAudioOnFrame(LocalAudioOnFrame cb) {
        mAnylive.setLocalAudioOnFrame(cb);
    }

    public void VCS_setAudioRecordCallback(AudioRecordOnFrame cb) {
        mAnylive.setRecordAudioOnFrame(cb);
    }

    /**************************************** camera ****************************************/

    public void setDefaultBackCamera(boolean back) {
        mBackCamera = back;
    }

    public void setPreViewSize(int width, int height) {
        mPreviewW = width;
        mPreviewH = height;
    }

    public void setCameraFPS(int fps) {
        mPreviewFps = fps;
    }

    public void setMirror(boolean mirror) {
        anylive.setopt(0, OPT_MIRROR, mirror ? 1 : 0, "");
    }

    /**
     * view is a SurfaceView, TextureView or SurfaceTexture to preview into, or null; with
     * deliverFrames every preview frame also goes to the CameraFrame callback.
     */
    public void VCS_InitCamera(Object view, boolean deliverFrames) {
        mPreviewView = view;
        mDeliverFrames = deliverFrames;
    }

    public void VCS_SetCameraCallbak(CameraFrame cb) {
        mCameraFrame = cb;
    }

    public void VCS_SetRealSizeListen(realPreviewSize listener) {
        mRealSize = listener;
    }

    public void setLocalVideoOnFrame(LocalVideoOnFrame cb) {
        mLocalVideo = cb;
    }

    public void setVideoOrientationInfo(VideoOrientationInfo info) {
        mOrientationInfo = info;
    }

    public void OpenCamera() {
        // A second call while a camera is open keeps that camera; VCS_switchCamera closes it first
        // in order to change.
        if (mCamera != null) {
            return;
        }
        int facing = mBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Falls back to camera 0 when no camera faces the wanted way.
        mCameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                mCameraId = i;
                break;
            }
        }
        // Camera.open throws a RuntimeException if the camera cannot be opened.
        mCamera = Camera.open(mCameraId);
        if (Camera.getNumberOfCameras() > mCameraId) {
            Camera.getCameraInfo(mCameraId, info);
            mCameraOrientation = info.orientation;
        }
        Camera.Parameters params = mCamera.getParameters();
        // Takes the supported size the helper picks for the requested one; mFrameW and mFrameH
        // record that choice below.
        Point size = CamParaUtil.findBestPreviewSizeValue(params.getSupportedPreviewSizes(), new Point(mPreviewW, mPreviewH));
        params.setPreviewSize(size.x, size.y);
        params.setPreviewFormat(android.graphics.ImageFormat.NV21);
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            // Ranges are in thousandths of a frame per second, so 25 fps fits a range such as
            // 15000 to 30000. The first range that contains the rate wins; if none does, the
            // camera keeps its default.
            if (range[0] <= mPreviewFps * 1000 && mPreviewFps * 1000 <= range[1]) {
                params.setPreviewFpsRange(range[0], range[1]);
                break;
            }
        }
        if (CamParaUtil.isSupportedFocusMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(params);
        mFrameW = size.x;
        mFrameH = size.y;
        // Frames reach onPreviewFrame only once startCameraPreview runs.
        mCamera.setPreviewCallback(this);
        if (mRealSize != null) {
            // Listeners get the delivered size and camera id, then the orientation with type 1 for
            // camera (screen rotations use 2).
            mRealSize.OnrealSize(mFrameW, mFrameH, mCameraId);
        }
        if (mOrientationInfo != null) {
            mOrientationInfo.OnVideoOrientationInfo(1, mCameraOrientation);
        }
    }

    public void startCameraPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            if (mPreviewView instanceof SurfaceView) {
                mCamera.setPreviewDisplay(((SurfaceView) mPreviewView).getHolder());
            } else if (mPreviewView instanceof TextureView) {
                mCamera.setPreviewTexture(((TextureView) mPreviewView).getSurfaceTexture());
            } else if (mPreviewView instanceof SurfaceTexture) {
                mCamera.setPreviewTexture((SurfaceTexture) mPreviewView);
            } else {
                // Frames are needed even when nothing shows them.
                if (mDummyTexture == null) {
                    // Created once and reused across starts; VCS_CloseCamera releases it.
                    mDummyTexture = new SurfaceTexture(10);
                }
                mCamera.setPreviewTexture(mDummyTexture);
            }
        } catch (IOException e) {
            // A failed attach is only printed, and startPreview still runs.
            e.printStackTrace();
        }
        mCamera.startPreview();
        mPreviewing = true;
    }

    public void stopCameraPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    public void startCapture() {
        // Only gates the engine input in onPreviewFrame; the camera keeps running either way.
        mCapturing = true;
    }

    public void stopCapture() {
        mCapturing = false;
    }

    public void VCS_CloseCamera() {
        if (mCamera != null) {
            // The callback is removed first, so no frame arrives for a camera that is being
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
        if (mDummyTexture != null) {
            mDummyTexture.release();
            mDummyTexture = null;
        }
    }

    /**
     * The surface may be new after the activity resumes, so the preview is started on it again.
     */
    public void onResumeCamera() {
        // Acts only when a preview was running; a stopped preview stays stopped.
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
            startCameraPreview();
        }
    }

    public void VCS_switchCamera(boolean back) {
        mBackCamera = back;
        // With no camera open, only the facing is stored for the next OpenCamera.
        if (mCamera != null) {
            // Saved first, because VCS_CloseCamera clears mPreviewing.
            boolean previewing = mPreviewing;
            VCS_CloseCamera();
            OpenCamera();
            if (previewing) {
                startCameraPreview();
            }
        }
    }

    public void VCS_Camera_Light(boolean on) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = params.getSupportedFlashModes();
        // Devices without a flash give null modes, and then nothing changes.
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            mCamera.setParameters(params);
        }
    }

    /**
     * point is in preview pixels; the camera takes areas from -1000 to 1000.
     */
    public void VCS_setCameraFocus(Point point) {
        if (mCamera == null || mFrameW == 0) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.getMaxNumFocusAreas() > 0
                && CamParaUtil.isSupportedFocusMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
            // Maps preview pixels onto -1000..1000, clamped to ±900 so the 100-wide margin stays
            // in range. Example: x 960 of width 1280 gives 960*2000/1280 - 1000 = 500, so the area
            // spans 400 to 600.
            int x = Math.max(-900, Math.min(900, point.x * 2000 / mFrameW - 1000));
            int y = Math.max(-900, Math.min(900, point.y * 2000 / mFrameH - 1000));
            params.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(x - 100, y - 100, x + 100, y + 100), 1000)));
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(params);
            // With a null callback, the outcome of the focus run is not reported.
            mCamera.autoFocus(null);
        }
    }

    /**
     * NV21 preview frames: to the CameraFrame (its last argument is the byte length), to the local
     * video callback, and, while capturing, to the engine.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Elapsed realtime in milliseconds, used as the stamp for all three targets.
        long stamp = SystemClock.elapsedRealtime();
        if (mDeliverFrames && mCameraFrame != null) {
            mCameraFrame.onFrame(data, mFrameW, mFrameH, stamp, data.length);
        }
        if (mLocalVideo != null) {
            mLocalVideo.videoOnFrame(data, data.length, stamp);
        }
        if (mCapturing) {
            // Engine frames carry the camera's delivered size and orientation type; when not
            // capturing, frames still go to the two callbacks.
            anylive.input(captureType(), stamp, mFrameW, mFrameH, data);
        }
    }

    private int captureType() {
        // Only 90, 180 and 270 map to their own types; any other value, 0 included, gives
        // VIDEO_CAMERA_0.
        switch (mCameraOrientation) {
            case 90:
                return VCS_EVENT_TYPE.VIDEO_CAMERA_90;
            case 180:
                return VCS_EVENT_TYPE.VIDEO_CAMERA_180;
            case 270:
                return VCS_EVENT_TYPE.VIDEO_CAMERA_270;
            default:
                return VCS_EVENT_TYPE.VIDEO_CAMERA_0;
        }
    }

    /**************************************** screen recording ****************************************/

    /**
     * The recorder's encoded frames go to the engine as screen frames.
     */
    private final ScreenListener mScreenListener = new ScreenListener() {
        @Override
        public void onScreenFrame(byte[] data, int screenWidth, int screenHeight, int frameLen, long pts, int left, int right, int top, int bottom) {
            // Only pts, the screen size and the data go in; the crop arguments are ignored.
            anylive.input(VCS_EVENT_TYPE.VIDEO_SCREEN_0, pts, screenWidth, screenHeight, data);
        }

        @Override
        public void onStatusinfo(int ngsFrameDrop, String rcvFrameInfo) {
        }

        @Override
        public void onScreenOrientation(int orientation) {
            if (mOrientationInfo != null) {
                // Type 2 marks a screen rotation, against 1 for the camera.
                mOrientationInfo.OnVideoOrientationInfo(2, orientation);
            }
        }
    };

    public void VCS_InitScreenRecorder(Activity activity) {
        // The relay reads mScreenRecordListener when an event fires, so a listener set later still
        // receives it.
        mRecorder = new IKRecorder(activity, new IKRecorderListener() {
            @Override
            public void IKRecorderOnComplete() {
                if (mScreenRecordListener != null) {
                    mScreenRecordListener.IKRecorderOnComplete();
                }
            }

            @Override
            public void IKRecorderOnError(int error, String reason) {
                if (mScreenRecordListener != null) {
                    mScreenRecordListener.IKRecorderOnError(error, reason);
                }
            }
        });
    }

    public void setScreenRecordListener(ScreenRecordListener listener) {
        mScreenRecordListener = listener;
    }

    public void setMmyScreenStatus(MyScreenStatus status) {
        mScreenStatus = status;
    }

    public void shouldShowNotification(boolean show) {
        if (mRecorder != null) {
            mRecorder.shouldShowNotification(show);
        }
    }

    public void setScreenRecoderMode(int mode) {
        if (mRecorder != null) {
            mRecorder.setScreenRecoderMode(mode);
        }
    }

    public void setVideoBitrate(int bitrate) {
        if (mRecorder != null) {
            mRecorder.setVideoBitrate(bitrate);
            // Stored only while a recorder exists, so the copy matches what the recorder was
            // given.
            mRecordBitrate = bitrate;
        }
    }

    public void setVideoFrameRate(int fps) {
        if (mRecorder != null) {
            mRecorder.setVideoFrameRate(fps);
            mRecordFps = fps;
        }
    }

    public void setNotificationSmallIcon(int icon) {
        if (mRecorder != null) {
            mRecorder.setNotificationSmallIcon(icon);
        }
    }

    public void setNotificationTitle(String title) {
        if (mRecorder != null) {
            mRecorder.setNotificationTitle(title);
        }
    }

    public void setNotificationDescription(String description) {
        if (mRecorder != null) {
            mRecorder.setNotificationDescription(description);
        }
    }

    public void setNotificationButtonText(String text) {
        if (mRecorder != null) {
            mRecorder.setNotificationButtonText(text);
        }
    }

    public void setScreenDimensions(int width, int height) {
        if (mRecorder != null) {
            mRecorder.setScreenDimensions(width, height, mActivity);
            // The longer side is stored as width, so 720x1280 is reported as 1280x720.
            mRecordW = Math.max(width, height);
            mRecordH = Math.min(width, height);
        }
    }

    public void setSizealterable(boolean alterable) {
        if (mRecorder != null) {
            mRecorder.setalterable(alterable);
        }
    }

    public boolean isBusyRecording() {
        return mRecorder != null && mRecorder.isBusyRecording();
    }

    /**
     * The recording's settings go to MyScreenStatus as it starts: fps, bitrate, width, height.
     */
    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        if (mRecorder == null) {
            return;
        }
        // Set before each start, so encoded frames go to the engine.
        mRecorder.setIKRecorderListener(mScreenListener);
        mRecorder.startScreenRecording(data, resultCode, activity);
        if (mScreenStatus != null) {
            // Sends the stored settings whether or not the start succeeded. If no setter ran,
            // these are 10 fps, 1.2 Mbit/s and 1280x720.
            mScreenStatus.onScreenEnStatus(mRecordFps, mRecordBitrate, mRecordW, mRecordH);
        }
    }

    public void stopScreenRecording() {
        if (mRecorder != null) {
            mRecorder.stopScreenRecording();
        }
    }

    public void releaseScreenRecord() {
        if (mRecorder != null) {
            // After release, VCS_InitScreenRecorder must run again; until then the recorder
            // setters do nothing.
            mRecorder.release();
            mRecorder = null;
        }
    }
}
