/*
 * Routes audio between the phone speaker, a wired headset and a Bluetooth SCO headset, following
 * call-state changes and system broadcasts. phoneStatus and OnMsg do no routing themselves: they
 * post message codes to mHandler, and mCallback then applies the route on the handler's thread
 * through change2Speaker, change2HeadSet, change2Bluetooth or CurrentDevice. The flags toSp, toMic
 * and mHasBlueToothSco record the last route applied and can skip or block later switches. The
 * constructor registers for call state, StartAudioManager takes audio focus, registers the
 * receiver and picks the first route, and StopAudioManger undoes this and nulls mContext and
 * mAudioManager, so nothing that uses them can run afterwards.
 */
package com.norbeza.android.audioHelper;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.norbeza.android.InterfaceHelper.IAudioModeListener;
import com.norbeza.android.Mylog;
import com.norbeza.android.VCS_EVENT_TYPE;

import java.lang.ref.WeakReference;

public class MyAudioMangerHelper implements MyPhoneStateListener.phoneStatusCallback, AudioBroadcastReceiver.BroadCastLisnter {

    /**
     * Message codes for mHandler, matched by mCallback; they only need to differ from each other
     * and from CHANGE_ROUTER and the call-state codes.
     */
    private final int HEADSET_IN = 2000; // 耳机接入
    private final int HEADSET_OUT = 2001; // 耳机离开
    private final int SPEAKER = 3001; // 外放
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    private final int BLUTESCO_IN = 4000; // 蓝牙接入
    private final int BLUTESCO_OUT = 40001; // 蓝牙离开
    private final int CALL_STATE_IDLE = 5000; //电话挂机状态
    private final int CALL_STATE_OFFHOOK = 5001; //电话通话状态
    private final int CALL_STATE_RINGING = 5002;//电话响铃状态
    private final int NORMAL_SWITCH = 6000;
    private final int CHANGE_ROUTER = 7000; // 切换路由
    /**
     * Read in StartAudioManager and only logged in StopAudioManger, which sets MODE_NORMAL instead
     * of this value.
     */
    private int SystemMode = AudioManager.MODE_NORMAL;//手机当前的系统模式
    /**
     * Receives VCS_EVENT_TYPE route codes from the change2 methods and changeMode; set through
     * getCurrentMode and cleared first in StopAudioManger so no report arrives during shutdown.
     */
    private IAudioModeListener ImodeListener = null;
    /**
     * Last SCO audio state acted on in OnMsg's fallback branch; -1 means none yet, and call-state
     * changes reset it to -1.
     */
    private int lastScoState = -1;
    /**
     * toSp is true once a speaker route has been applied and makes change2Speaker skip; toMic is
     * true after change2HeadSet and makes SwitchRouter ignore requests.
     */
    private boolean toSp = false, toMic = false;
    /**
     * Callers get true while the phone is ringing or off-hook, and false on idle and when
     * StartAudioManager runs.
     */
    public interface telePhoneStatus {
        public void OnCtrlSpeaker(boolean value);
    }

    /**
     * mHasBlueToothSco is set when change2Bluetooth starts SCO and cleared whenever SCO is stopped
     * here or the call state changes; only when it is set do the other routes stop SCO.
     */
    private boolean mHasBlueToothHeadset = false; // 是否连接蓝牙
    private boolean mHasBlueToothSco = false; // 是否开启蓝牙SCO
    private boolean Bluesco = false;
    private boolean phoneCall = false;
    private boolean hasheadset = false;
    private boolean hasbluetooth = false;
    /**
     * getCurrentModeList hands out this array itself, so a caller that writes into it changes the
     * helper's copy.
     */
    private int[] CurrentMode = {1, 0, 0};//当前模式 0：speaker 1：headset 2: Bluetooth
    static final int FORCE_NONE = 0;
    static final int FORCE_SPEAKER = 1;
    static final int FORCE_HEADPHONES = 2;
    private boolean cHeadSet = false;
    private boolean cSpeaker = false;
    /**
     * True from an off-hook report until the next acted-on idle report; change2Bluetooth uses it
     * with mHasBlueToothSco to skip restarting SCO during a call.
     */
    private boolean callphone = false;
    private boolean firstLogin = true;//首次为true，StartAudioManager后为false
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;
    /**
     * Built once on API 26 and later and reused by each requestFocus and releaseAudioFocus, so it
     * keeps the listener from the call that built it.
     */
    private AudioFocusRequest mAudioFocusRequest = null;
    static final int FOR_MEDIA = 1;
    private MyPhoneStateListener myPhoneStateListener = null;
    private AudioBroadcastReceiver audioBroadcastReceiver = null;
    private IntentFilter mIntentFilter = null;
    private telePhoneStatus telePhoneStatus = null;

    /**
     * The context is cast to Activity for volume-key control; those casts sit inside try blocks,
     * so another Context type only prints a stack trace there.
     */
    public MyAudioMangerHelper(Context context, telePhoneStatus telePhoneStatusCallback) {
        mContext = context;
        telePhoneStatus = telePhoneStatusCallback;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(true);
            try {
                if (mContext != null) {
                    ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    // Writes the current music volume back unchanged with no flags, so no volume
                    // UI or sound is produced.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                            0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHasBlueToothHeadset = false;
        mHasBlueToothSco = false;
        toMic = false;
        toSp = false;
        // mCallback is already set because field initializers run before the constructor body. The
        // handler has no looper argument, so it binds to the calling thread's looper and the
        // constructor must run on a looper thread. It holds the callback weakly, but this field
        // keeps it alive.
        mHandler = new WeakRefHandler(mCallback);
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (myPhoneStateListener != null) {
            myPhoneStateListener.setMphoneStatusCallback(null);
            if (tm != null) {
                tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            myPhoneStateListener = null;
        }
        myPhoneStateListener = new MyPhoneStateListener();
        myPhoneStateListener.setMphoneStatusCallback(this);
        // From here phoneStatus receives every call-state change until StopAudioManger removes the
        // listener.
        tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private Handler mHandler = null;
    /**
     * Runs on mHandler's thread, so every AudioManager route change made through messages happens
     * in posting order on one thread; returning true marks each message as handled.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Removal of a wired or Bluetooth device re-detects what is left instead of
                // choosing a fixed route.
                case HEADSET_OUT:
                    CurrentDevice();
                    break;
                case HEADSET_IN:
                    change2HeadSet(true);
                    break;
                case BLUTESCO_IN:
                    change2Bluetooth(true);
                    break;
                case BLUTESCO_OUT:
                    CurrentDevice();
                    break;
                case SPEAKER:
                    change2Speaker(true);
                    break;
                // Clearing toSp and toMic first lets change2Speaker and SwitchRouter act again.
                // CurrentDevice then routes with communication mode, which replaces the
                // MODE_NORMAL set just before it.
                case CALL_STATE_IDLE: //挂机状态
                    if (telePhoneStatus != null)
                        telePhoneStatus.OnCtrlSpeaker(false);
                    toMic = false;
                    toSp = false;
                    mHasBlueToothSco = false;
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setSpeakerphoneOn(true);
                    try {
                        if (mContext != null) {
                            ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CurrentDevice();
                    // Handler() made here binds to the same looper, because this code already runs
                    // inside handleMessage. After 1100 ms the flags are cleared again and
                    // detection repeats, so a speaker route set in the first pass does not make
                    // the second pass skip.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            toMic = false;
                            toSp = false;
                            mHasBlueToothSco = false;
                            CurrentDevice();
                        }
                    }, 1100);
                    break;
                // The callback is already called once in phoneStatus; this second call happens on
                // the handler thread, followed by re-detection.
                case CALL_STATE_OFFHOOK://电话接通状态
                    if (telePhoneStatus != null)
                        telePhoneStatus.OnCtrlSpeaker(true);
                    CurrentDevice();
                    break;
                case CALL_STATE_RINGING://电话响铃状态
                    if (telePhoneStatus != null)
                        telePhoneStatus.OnCtrlSpeaker(true);
                    // Runs on a separate thread after a 500 ms pause: normal mode and ringer,
                    // speakerphone on, volume keys on the ring stream, and ring volume raised to
                    // its maximum with a sound.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Mylog.sendlog("==  CALL_STATE_RINGING ===");
                            try {
                                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                mAudioManager.setSpeakerphoneOn(true);
                                ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_RING);
                                mAudioManager.setStreamVolume(AudioManager.STREAM_RING,
                                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                                        AudioManager.FLAG_PLAY_SOUND);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // These flags are cleared on the handler thread right away, before the ringing
                    // thread has run.
                    mHasBlueToothSco = false;
                    toMic = false;
                    toSp = false;
                    break;
                // The type string comes from SwitchRouter's bundle; a parse failure leaves type at
                // 0 and it is still passed to changeMode.
                case CHANGE_ROUTER:
                    String strType = message.getData().getString("type");
                    int type = 0;
                    try {
                        type = Integer.parseInt(strType);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    changeMode(type);
                    break;
            }
            return true;
        }
    };

    /**
     * Returns the AudioManager result, or 0 if nothing was abandoned: no listener yet, no stored
     * request on API 26 and later, or an exception below 26. Below 26 it uses the listener, and
     * from 26 on the stored request.
     */
    public int releaseAudioFocus() {
        if (mAudioManager == null)
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = 0;
        if (mAudioManager != null && mAudioFocusChangeListener != null) {
            if (Build.VERSION.SDK_INT < 26) {
                try {
                    result = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    Mylog.sendlogI("releaseAudioFocus: " + "SDK_INT < 26 =" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (mAudioFocusRequest != null) {
                    result = mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
                    Mylog.sendlogI("releaseAudioFocus: " + "SDK_INT >= 26 =" + result);
                }
            }
        }
        return result;
    }

    /**
     * A new listener is created on every call. Below API 26 focus is requested with it directly;
     * from 26 on mAudioFocusRequest is used, and that request was built with the listener from its
     * first call.
     */
    private void requestFocus() {
        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only permanent loss is handled; transient losses and focus gains are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (mContext != null) {
                        Toast.makeText(mContext.getApplicationContext(), "有应用在占用播放设备,请停止该应用后重新启动当前APP", Toast.LENGTH_SHORT).show();
                    }
                    //释放AudioFocus
                    try {
                        // abandonAudioFocus with the listener is used on every SDK level, even
                        // where focus was requested through mAudioFocusRequest.
                        if (mAudioManager != null)
                            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
//向系统申请AudioFocus
        if (Build.VERSION.SDK_INT < 26) {
            if (mAudioManager != null)
                mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            int result = 0;
            if (mAudioFocusRequest == null) {
                mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(mAudioFocusChangeListener)
                        .build();
            }
            try {
                result = mAudioManager != null ? mAudioManager.requestAudioFocus(mAudioFocusRequest) : 0;
                Mylog.sendlogI("requestAudioFocus: " + "SDK_INT >= 26 =" + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs mAudioManager, so it must run after construction and before StopAudioManger, which
     * nulls it. Any earlier focus is released before focus is requested again.
     */
    public  void StartAudioManager(){
        SystemMode = mAudioManager.getMode();
        releaseAudioFocus();
        requestFocus();

        if(mIntentFilter==null){
            mIntentFilter = new IntentFilter();
            if(audioBroadcastReceiver==null)
                audioBroadcastReceiver = new AudioBroadcastReceiver();
            audioBroadcastReceiver.setBroadCastLisnter(this);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            mIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            mIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            // These two raw actions match none of OnMsg's specific cases, so each one leads to a
            // full device re-detection.
            mIntentFilter.addAction("android.intent.action.PHONE_STATE");
            mIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        }
        // Sticky broadcasts among these actions, such as headset plug and SCO state, are delivered
        // right after registration; OnMsg checks isInitialStickyBroadcast for the SCO one.
        mContext.registerReceiver(audioBroadcastReceiver, mIntentFilter);
        firstLogin = false;
        if(telePhoneStatus!=null)
            telePhoneStatus.OnCtrlSpeaker(false);
        // Picks the first route from what is connected now.
        CurrentDevice();
    }
    /**
     * toSp makes repeated calls do nothing until change2HeadSet, change2Bluetooth or a call-state
     * reset clears it. communication true selects communication mode with the voice-call stream; false
     * selects normal mode with the music stream. toMic is cleared even when the route is skipped.
     */
    public  void change2Speaker(boolean communication){
        if (!toSp) {
            Mylog.sendlogI("change2Speaker" + " over to Speaker");
            // SCO is stopped only if this helper marked it as started.
            if (mHasBlueToothSco) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mHasBlueToothSco = false;
            }
            try {
                if (mAudioManager != null) {
                    mAudioManager.setMode(communication ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                    if (mAudioManager != null && !mAudioManager.isSpeakerphoneOn()) {
                        mAudioManager.setSpeakerphoneOn(true);
                    }
                }
                if (mContext != null) {
                    ((Activity) mContext).setVolumeControlStream(communication ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
                    if (ImodeListener != null)
                        ImodeListener.OnAudioModeInfo(VCS_EVENT_TYPE.SPEAKER_ROUTER);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            toSp = true;
        }
        toMic = false;
    }

    /**
     * Has no skip guard, so it reapplies the route on every call. The LINE_ROUTER or
     * HEADSET_ROUTER report depends on hasheadset from the last detection, not from this call.
     */
    public  void change2HeadSet(boolean communication){
        Mylog.sendlogI("over to HeadSet");
        if (mAudioManager != null) {
            toMic = true;
            toSp = false;
            if (mHasBlueToothSco) {
                // The SCO flag is cleared only if it is on, but stopBluetoothSco is always called.
                if (mAudioManager.isBluetoothScoOn()) {
                    mAudioManager.setBluetoothScoOn(false);
                }
                mAudioManager.stopBluetoothSco();
                mHasBlueToothSco = false;
            }
            mAudioManager.setMode(communication ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
            if (mContext != null) {
                try {
                    ((Activity) mContext).setVolumeControlStream(communication ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
                    if (ImodeListener != null)
                        ImodeListener.OnAudioModeInfo(hasheadset ? VCS_EVENT_TYPE.LINE_ROUTER : VCS_EVENT_TYPE.HEADSET_ROUTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Skips only when SCO is already marked on and a call is off-hook. Example: during a call a
     * second BLUTESCO_IN does nothing, but outside a call SCO is started again.
     */
    public  void change2Bluetooth(boolean communication){
        Mylog.sendlogI("over to bluetooth 5 " + communication);
        if (!(mHasBlueToothSco && callphone)) {
            if (mAudioManager != null) {
                // The flag is set before startBluetoothSco, so it stays true even if the calls
                // below throw.
                mHasBlueToothSco = true;
                toSp = false;
                toMic = false;
                try {
                    // startBluetoothSco returns before the link is up; its progress arrives later
                    // as ACTION_SCO_AUDIO_STATE_UPDATED in OnMsg.
                    mAudioManager.startBluetoothSco();
                    mAudioManager.setMode(communication ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                    if (mAudioManager.isSpeakerphoneOn()) {
                        mAudioManager.setSpeakerphoneOn(false);
                    }
                    if (mAudioManager != null) {
                        mAudioManager.setBluetoothScoOn(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (mContext != null) {
                        ((Activity) mContext).setVolumeControlStream(communication ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
                        if (ImodeListener != null)
                            ImodeListener.OnAudioModeInfo(VCS_EVENT_TYPE.BLUETOOTH_ROUTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 蓝牙耳机判断
     * 蓝牙权限添加
     * <uses-permission android:name="android.permission.BLUETOOTH"/>
     */
    private int getheadsetState() {
        // Return codes: 1 for a wired headset, 2 for a connected Bluetooth profile, -1 when there
        // is no adapter, -2 when the adapter exists but is off or nothing is connected. Both
        // has-flags are reset on every call.
        int headsetBluetooth = -1;
        hasbluetooth = false;
        hasheadset = false;
        try {
            // The wired check comes first, so a wired headset wins over any Bluetooth device.
            if (mAudioManager != null && mAudioManager.isWiredHeadsetOn()) {
                headsetBluetooth = 1;
                hasheadset = true;
                return headsetBluetooth;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return headsetBluetooth;
        }
        headsetBluetooth = -2;
        if (bluetoothAdapter.isEnabled()) {
            // A connection on any of A2DP, headset or health counts. Example: A2DP disconnected
            // and headset connected gives state STATE_CONNECTED, so the method returns 2.
            int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            Mylog.sendlog(" a2dp::" + a2dp + " headset:: " + headset + " health::" + health);
            int state = BluetoothAdapter.STATE_DISCONNECTED;
            if (a2dp == BluetoothAdapter.STATE_CONNECTED) {
                state = a2dp;
            } else if (headset == BluetoothAdapter.STATE_CONNECTED) {
                state = headset;
            } else if (health ==BluetoothAdapter.STATE_CONNECTED) {
                state = health;
            }
            // state is only ever STATE_DISCONNECTED or STATE_CONNECTED here, so this is a
            // connected test.
            if (state != BluetoothHeadset.STATE_DISCONNECTED) {//bluetooth is on
                headsetBluetooth = 2;
                hasbluetooth = true;
            }
        }
        return headsetBluetooth;
    }

    /**
     * Detects the current device and routes with communication true, which means communication mode and
     * the voice-call volume stream. Priority is wired headset, then Bluetooth, then speaker. For
     * example, with both a wired headset and a Bluetooth device connected, getheadsetState returns
     * 1 and the wired headset is used.
     */
    private  void CurrentDevice() {
        int  headsetState = getheadsetState() ;
        try {
            if (mAudioManager != null && mAudioManager.isWiredHeadsetOn()) {
                headsetState = 1;
                hasheadset = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Mylog.sendlogI("audio info :: " + headsetState);
        if (headsetState == 1) {
            change2HeadSet(true);

        } else if (headsetState == 2) {
            change2Bluetooth(true);
        } else {
            change2Speaker(true);
        }
    }

    /**
     * Same detection as CurrentDevice, but with communication false: normal mode and the music stream. For
     * Bluetooth it stops SCO and returns to speakerphone instead of routing to Bluetooth.
     */
    private  void CurrentDevice2() {
        int  headsetState = getheadsetState() ;
        Mylog.sendlogI("CurrentDevice2" + " audio info :: " + headsetState);
        if (headsetState == 1) {
            change2HeadSet(false);
        } else if (headsetState == 2) {
            // Writes AudioManager directly and leaves mHasBlueToothSco and the route flags as they
            // were; StopAudioManger is the only caller, and it has already cleared ImodeListener.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(true);
        } else {
            // If speaker was the last route, toSp is still true and nothing happens, leaving the
            // MODE_NORMAL and music stream that StopAudioManger just set.
            change2Speaker(false);
        }
    }

    /**
     * Order matters: pending messages are dropped and listeners detached before the final routing,
     * and mContext and mAudioManager are nulled only after CurrentDevice2 has used them.
     */
    public void StopAudioManger() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        ImodeListener = null;
        releaseAudioFocus();
        if (myPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            myPhoneStateListener.setMphoneStatusCallback(null);
            if (tm != null) {
                tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            myPhoneStateListener = null;
        }
        // A non-null filter means StartAudioManager ran and registered the receiver.
        if (mIntentFilter != null) {
            audioBroadcastReceiver.setBroadCastLisnter(null);
            mContext.unregisterReceiver(audioBroadcastReceiver);
            audioBroadcastReceiver = null;
        }
        Mylog.sendlogI("system mode = " + SystemMode);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        try {
            if (mContext != null) {
                ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CurrentDevice2();
        telePhoneStatus = null;
        mContext = null;
        mAudioManager = null;
    }

    @Override
    public void phoneStatus(int type) {
        Message message;
        switch (type) {
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE reports are dropped until StartAudioManager has run. Otherwise the state
                // delivered right after registration in the constructor would reset routing early.
                // lastScoState goes back to -1 so the next SCO state report always counts as new.
                if (!firstLogin) {
                    mHasBlueToothSco = false;
                    lastScoState = -1;
                    message = new Message();
                    message.what = CALL_STATE_IDLE;
                    mHandler.sendMessage(message);
                    Mylog.sendlogI("---挂机----");
                    callphone = false;
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING://响铃
                message = new Message();
                message.what = CALL_STATE_RINGING;
                mHandler.sendMessage(message);
                Mylog.sendlogI("--- 响铃---");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Clearing the SCO flag and lastScoState lets the next Bluetooth route and the
                // next SCO report act regardless of what happened before the call.
                mHasBlueToothSco = false;
                lastScoState = -1;
                if (telePhoneStatus != null)
                    telePhoneStatus.OnCtrlSpeaker(true);
                message = new Message();
                message.what = CALL_STATE_OFFHOOK;
                mHandler.sendMessage(message);
                callphone = true;
                Mylog.sendlogI("---通话----");
                break;
        }
    }
    @Override
    public void OnMsg(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // A plug broadcast without a state extra reads the default 2, which matches neither case,
        // so it is ignored. Plug intents always return here and never reach the Bluetooth logic.
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 2) == 0) {
                    Message message = new Message();
                    message.what = HEADSET_OUT;
                    mHandler.sendMessage(message);
                    Mylog.sendlog("line OUT ");

                } else if (intent.getIntExtra("state", 2) == 1) {
                    Mylog.sendlog("line IN ");
                    Message message = new Message();
                    message.what = HEADSET_IN;
                    mHandler.sendMessage(message);
                }
            }
            return;
        }
        // These extras are read from every intent; actions that lack them get 0.
        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
        int bluetoothHeadsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
        intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int iDevice = -1;
        // The device class is read only when this extra equals STATE_CONNECTED and a device is
        // attached; an exception leaves iDevice at -1.
        if (bluetoothState == BluetoothAdapter.STATE_CONNECTED && device != null) {
            try {
                device.getName();
                if (device != null) {
                    iDevice = device.getBluetoothClass().getMajorDeviceClass();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // 蓝牙耳机已连接
        boolean headsetConnected = false;
        // 耳机连接状态变化时的状态值
        int headsetProfileState = 0;
        // 是否收到耳机或SCO状态变化
        boolean profileChanged = false;
        // Bond changes are only logged here; the intent then reaches the routing decision below
        // and, with iDevice at -1, causes a re-detection.
        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (bondDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                Mylog.sendlogD("正在配对");
            } else if (bondDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Mylog.sendlogD("配对");
            } else if (bondDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                Mylog.sendlogD("取消");
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // This sends an ACL connection into the first branch below, where profileChanged is
            // still false, so it posts nothing; routing then waits for headset-profile or SCO
            // broadcasts.
            iDevice = BluetoothClass.Device.Major.AUDIO_VIDEO;
            Bluesco = true;
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            bluetoothHeadsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
            //蓝牙耳机连接成功
            headsetConnected = bluetoothHeadsetState == BluetoothHeadset.STATE_CONNECTED;
            Mylog.sendlogI(" CONNECTION_STATE_CHANGED:: " + bluetoothHeadsetState);
            headsetProfileState = bluetoothHeadsetState;
            profileChanged = true;
        } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            bluetoothHeadsetState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
            Mylog.sendlogI("android.media.ACTION_SCO_AUDIO_STATE_UPDATED::" + bluetoothHeadsetState);
            // Any SCO update counts as connected here, whatever state it reports.
            headsetConnected = true;
            profileChanged = true;
        }

        // SCO audio updates end up in this branch, except a live one while this helper holds SCO,
        // which goes below, where a drop falls back to the speaker. Other actions reach it only
        // when a device class was read or ACL_CONNECTED set one.
        if ((iDevice != -1 && !action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
                || (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                && (!mHasBlueToothSco || audioBroadcastReceiver.isInitialStickyBroadcast()))) {
            // Posts BLUTESCO_IN only for headset-profile or SCO broadcasts; a bare device-class
            // match posts nothing.
            if ((action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || bluetoothHeadsetState == 2) && profileChanged) {
                Mylog.sendlog("to Bluetooth 3");
                Message message = new Message();
                message.what = BLUTESCO_IN;
                mHandler.sendMessage(message);
            }
        } else {
            // Fallback path: detect again, so a wired headset takes priority over Bluetooth.
            int headsetState = getheadsetState();
            Mylog.sendlogI(" ====BlueToothheadsetReceiver====" + headsetState);
            if (headsetState == 1) {
                //耳机
                Mylog.sendlog("to HeadSet");
                Message message = new Message();
                message.what = HEADSET_IN;
                mHandler.sendMessage(message);
            } else if (headsetState == 2) {
                BluetoothAdapter.getDefaultAdapter().isEnabled();
                // If this helper does not hold SCO, Bluetooth is routed. If it does, it routes
                // again only on a headset-profile change with a matching state. Otherwise a SCO
                // report is checked for a drop.
                if (!mHasBlueToothSco) {
                    //蓝牙
                    Mylog.sendlog("to Bluetooth 1");
                    Message message = new Message();
                    message.what = BLUTESCO_IN;
                    mHandler.sendMessage(message);
                } else if (profileChanged && (headsetProfileState == 1 || headsetProfileState == 2) && headsetConnected) {
                    //蓝牙
                    Mylog.sendlog("to Bluetooth 2");
                    Message message = new Message();
                    message.what = BLUTESCO_IN;
                    mHandler.sendMessage(message);
                } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    // Only a change counts. Example: DISCONNECTED arrives with lastScoState at -1,
                    // so it is stored and the speaker is posted; a repeated DISCONNECTED is
                    // ignored until a call-state change resets lastScoState.
                    int sco = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                    if (sco != lastScoState) {
                        lastScoState = sco;
                        if (sco == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {//断开
                            Mylog.sendlog("defaultsco to SPEAKER");
                            Message message = new Message();
                            message.what = SPEAKER;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            } else {
                //外放
                Mylog.sendlogI("to SPEAKER");
                // Neither wired nor Bluetooth (codes -1 or -2) falls back to the speaker.
                Message message = new Message();
                message.what = SPEAKER;
                mHandler.sendMessage(message);
            }
        }
    }

    public int[] getCurrentModeList() {
        return CurrentMode;
    }

    /**
     * Reflects the last getheadsetState call, not the live device state; the same holds for
     * getHasheadset.
     */
    public boolean getHasbluetooth(){
        return hasbluetooth;
    }

    public boolean getHasheadset(){
        return hasheadset;
    }


    /**
     * Only stores the listener, replacing any earlier one; nothing is reported until the next
     * route change.
     */
    public void getCurrentMode(IAudioModeListener modeListener) {
        ImodeListener = modeListener;
    }

    /**
     * Takes the same codes that are reported through OnAudioModeInfo. Unknown codes do nothing.
     * SPEAKER_ROUTER and HEADSET_ROUTER always use communication mode. BLUETOOTH_ROUTER acts only if
     * the last detection saw Bluetooth.
     */
    private void changeMode(int mode) {
        Mylog.sendlog(" changeMode:::"+" "+mode);
        switch (mode) {
            case VCS_EVENT_TYPE.SPEAKER_ROUTER:
                // The speaker case stops SCO only when Bluetooth was also detected, while the
                // headset case needs only the SCO flag.
                if (hasbluetooth && mHasBlueToothSco) {
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                    mHasBlueToothSco = false;
                }
                // Unlike change2Speaker, this path does not touch toSp or toMic, so a later
                // change2Speaker may still skip.
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setSpeakerphoneOn(true);
                try {
                    if (mContext != null) {
                        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        if (ImodeListener != null)
                            ImodeListener.OnAudioModeInfo(VCS_EVENT_TYPE.SPEAKER_ROUTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VCS_EVENT_TYPE.HEADSET_ROUTER:
                if (mHasBlueToothSco) {
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                    mHasBlueToothSco = false;
                }
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setSpeakerphoneOn(false);
                try {
                    if (mContext != null) {
                        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        if (ImodeListener != null)

                            ImodeListener.OnAudioModeInfo(hasheadset ? VCS_EVENT_TYPE.LINE_ROUTER : VCS_EVENT_TYPE.HEADSET_ROUTER);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Mylog.sendlog("HEANNNNN");
                break;
            case VCS_EVENT_TYPE.BLUETOOTH_ROUTER://无线耳机
                if (hasbluetooth) {
                    // Clearing the flag first means change2Bluetooth's skip test fails, so SCO is
                    // restarted even during a call.
                    mHasBlueToothSco = false;
                    change2Bluetooth(true);
                }
                break;
        }
    }
    /**
     * Requests are dropped while toMic is true, which means from change2HeadSet until a speaker or
     * Bluetooth route or a call-state reset clears it. The code travels as a string in the bundle
     * and is parsed back in mCallback.
     */
    public void SwitchRouter(int router) {
        Mylog.sendlog("change tye:" +router + " "+toMic);
        if(!toMic){
            Message message = new Message();
            message.what = CHANGE_ROUTER;
            Bundle bundle = new Bundle();
            bundle.putString("type", "" + router);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }

    }

    /**
     * Being an inner class, it holds a reference to this helper; only the callback is held weakly.
     */
    public class WeakRefHandler extends Handler {
        private WeakReference<Handler.Callback> mWeakReference;

        public WeakRefHandler(Handler.Callback callback) {
            mWeakReference = new WeakReference<Handler.Callback>(callback);
        }

        public WeakRefHandler(Handler.Callback callback, Looper looper) {
            super(looper);
            mWeakReference = new WeakReference<Handler.Callback>(callback);
        }

        @Override
        public void handleMessage(Message message) {
            // If the callback has been collected, the message is dropped without any action.
            if (mWeakReference != null && mWeakReference.get() != null) {
                mWeakReference.get().handleMessage(message);
            }
        }
    }
}
