/*
 * Routes this app's audio among a wired headset, a Bluetooth headset over SCO and the loudspeaker,
 * and gives the route back after a phone call or a loss of audio focus. The constructor forces
 * normal mode with the speaker on, requests music-stream focus and starts listening to call state.
 * InitAudioContrl then registers one receiver for Bluetooth and headset-plug broadcasts and picks
 * the first route. Most route decisions ask getheadsetStatsu which output is present, then call
 * swicthHeadSet, start SCO, or call switchToSpeaker. The flags toSp, tomic and mHasBlueToothSco
 * record the current route so that repeat switches skip work, and onStop undoes the setup.
 */
package com.norbeza.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lint checks for API level and inlined constants are silenced for the whole class, but only the
 * focus methods branch on SDK_INT themselves.
 */
@SuppressLint({"NewApi", "InlinedApi"})
public class AudioContrl {
    // Log tag passed to every android.util.Log call in the class.
    private static String TAG = "kkp";
    // Last SCO audio state that the headset receiver acted on. The start value -1 matches no real
    // state, so the first report that is not sticky always counts as a change.
    private int lastScoState = -1;
    private IntentFilter mBluetoothHeadsetFilter = null;
    private IntentFilter mBluetoothScoFilter = null;
    private IntentFilter mPhoneFilter = null;
    private IntentFilter mHeadsetPlugFilter = null;
    // Recording preset codes 1 to 4, turned into log labels by CaptreamTypeToString, where 0 means
    // no preset. PlaytreamTypeToString reuses the same values for playback stream names.
    private static final int CAP_STREAM_TYPE_GENERIC = 1;
    private static final int CAP_STREAM_TYPE_CAMCORDER = 2;
    private static final int CAP_STREAM_TYPE_VOICE_RECOGNITION = 3;
    private static final int CAP_STREAM_TYPE_VOICE_COMMUNICATION = 4;

    // Playback stream code 3, which PlaytreamTypeToString labels as the media stream.
    private static final int Play_STREAM_TYPE_MEDIA = 3;
    private AudioManager mAudioManager = null;
    // Set once a Bluetooth headset route has been taken, and cleared together with
    // mHasBlueToothSco whenever that route is dropped.
    private boolean mHasBlueToothHeadset = false;
    // True while this class believes SCO is running. Every teardown path tests it before calling
    // stopBluetoothSco, so a stale true value leads to one extra stop call.
    private boolean mHasBlueToothSco = false;
    // True once switchToSpeaker has applied the speaker route. While it stays true, further
    // switchToSpeaker calls change nothing. swicthHeadSet and resetSpeaker clear it.
    private boolean toSp = false;
    // True once swicthHeadSet has applied the wired-headset route. While it stays true, further
    // swicthHeadSet calls change nothing. switchToSpeaker clears it.
    private boolean tomic = false;
    // Must be an Activity, because several methods cast it in order to set the volume-control
    // stream. onStop sets it to null, and the focus listener checks for that.
    private Context mContext = null;
    // Owner callback. It receives true when a ringing call or a transient focus loss takes the
    // audio, and false when the audio is handed back.
    private telePhoneStatus mtelePhoneStatus = null;
    // Set to true when an ACL-connected broadcast arrives.
    private boolean Bluesco = false;
    private boolean phoneCall = false;

    /**
     * an interface to notify the underlying object to change the volume for chat
     */
    public interface telePhoneStatus {
        /**
         *
         * @param isDisable true while a phone call or an audio focus loss takes over the audio,
         *                  false when the audio is handed back
         */
        void OnCtrlSpeaker(boolean isDisable);
    }

    /**
     * the audio focus callback used by requestTheAudioFocus
     */
    private OnAudioFocusChangeListener mAudioFocusChangeListener = null;
    // Built by requestTheAudioFocus on API levels above 26 and kept, so that abandonFocus can
    // release the same request object.
    private AudioFocusRequest mAudioFocusRequest = null;

    private ExecutorService fixedThreadPool = Executors.newSingleThreadExecutor();
    private boolean mResumeAfterCall = false;

    public void startAudioCTRL() {

    }

    // The context must be an Activity; if it isn't, resetSpeaker throws ClassCastException before
    // the constructor returns. Focus is requested with mAudioFocusListener, so later focus changes
    // go to that listener.
    public AudioContrl(Context context, telePhoneStatus callBack) {
        mContext = context;
        mtelePhoneStatus = callBack;
        mAudioManager = (AudioManager) mContext.getSystemService(Activity.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);
        // resetSpeaker needs both mAudioManager and mContext, so it can only run after the two
        // assignments above.
        resetSpeaker();
        mHasBlueToothSco = false;
        mHasBlueToothHeadset = false;
        Bluesco = false;
        // The focus request returns its result, but the result is not kept, so the constructor
        // goes ahead whether focus is granted or not.
        mAudioManager.requestAudioFocus(mAudioFocusListener, // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        // Audio TelePhone  status
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, call-state changes reach mmPhoneStateListener. onStop cancels this with
        // LISTEN_NONE.
        telephonyManager.listen(mmPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    // Applies the first route. A wired headset gets the headset route. A connected Bluetooth audio
    // profile starts SCO on a new thread, which onStop cannot cancel. Any other result selects the
    // speaker.
    private void startFists() {
        int statsu = getheadsetStatsu();
        Mylog.sendlog("startFists::" + statsu + "");
        if (statsu == 1) {
            swicthHeadSet();
        } else if (statsu == 2) {
            // Clearing toSp and tomic means a later switchToSpeaker or swicthHeadSet applies its
            // route again instead of skipping.
            toSp = false;
            tomic = false;
            // The flag is set before the thread starts SCO, so a route switch made in the meantime
            // will call stopBluetoothSco.
            mHasBlueToothSco = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Mylog.sendlogD("kkkk");
                    mAudioManager.startBluetoothSco();
                    mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(true);
                }
            }).start();
        } else {
            switchToSpeaker();
        }
    }

    // Creates the focus listener only if it is still null, so repeat calls keep the same instance.
    // Its callback does nothing, but once it is set, isInit can return true, and
    // requestTheAudioFocus and abandonFocus depend on that.
    private void setmAudioFocusChangeListener() {
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
        }
    }

    // Call this once after the constructor. It registers mBlueToothheadsetReceiver for adapter,
    // ACL, bond, A2DP, headset-profile, SCO-audio and wired-plug broadcasts, then picks the
    // starting route. onStop unregisters the receiver.
    public void InitAudioContrl() {
        if (mBluetoothHeadsetFilter == null) {
            mBluetoothHeadsetFilter = new IntentFilter();
        }
        mBluetoothHeadsetFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothHeadsetFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mBluetoothHeadsetFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mBluetoothHeadsetFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mBluetoothHeadsetFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mBluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mBluetoothHeadsetFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        mBluetoothHeadsetFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        mBluetoothHeadsetFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        mBluetoothHeadsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG and ACTION_SCO_AUDIO_STATE_UPDATED are sticky, so the receiver can
        // fire straight away with their last values. The SCO branch of the receiver tests
        // isInitialStickyBroadcast for this reason.
        mContext.registerReceiver(mBlueToothheadsetReceiver, mBluetoothHeadsetFilter);


        if (mPhoneFilter == null) {
            mPhoneFilter = new IntentFilter();
        }
        mPhoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mPhoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // The route is chosen after registration, so broadcasts that arrive next act on top of the
        // route set here.
        startFists();
    }


    // Releases the focus that the constructor requested for mAudioFocusListener. On API level 7 or
    // lower it returns without doing anything.
    private void abandonAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT <= 7) {
            return;
        }
        if (mAudioManager != null) {
            Mylog.sendlog("Abandon audio focus");
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    // Hands the audio back. The owner is told first; then, for whichever output getheadsetStatsu
    // reports, normal mode and the matching speakerphone and SCO settings are applied; last, focus
    // is released. Wired gets the speaker off, Bluetooth gets SCO stopped, and anything else gets
    // the speaker on.
    private void Reoriginal() {
        if (mtelePhoneStatus != null) {
            mtelePhoneStatus.OnCtrlSpeaker(false);
        }
        int statsu = getheadsetStatsu();
        if (statsu == 1) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mAudioManager.setSpeakerphoneOn(false);
            // Sets the music stream to its own current level with flags 0, so no volume UI or
            // sound is shown.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        } else if (statsu == 2) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(true);
            ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        }
        Mylog.sendlog("sfoasofoasf");
        abandonAudioFocus();
    }

    // Teardown order matters: drop the posted route changes, stop SCO, restore the speaker,
    // unregister, stop call listening, release focus, call Reoriginal, and only then null the
    // fields that those steps read.
    public void onStop() {
        mHandler.removeCallbacksAndMessages(null);
        if (mHasBlueToothSco) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
        // resetSpeaker reads mAudioManager and mContext, so it must run before they are set to
        // null below.
        resetSpeaker();
        // An exception from either unregister call is caught and printed, so teardown still goes
        // on. Each receiver field becomes null only after its own unregister call returns.
        try {
            mContext.unregisterReceiver(mBlueToothheadsetReceiver);
            mBlueToothheadsetReceiver = null;
            if (mHeadsetPlugReceiver != null) {
                mContext.unregisterReceiver(mHeadsetPlugReceiver);
                mHeadsetPlugReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Both call-state listeners are stopped: the one from the constructor and the one
        // mBlueToothheadsetReceiver registers.
        if (tm != null) {
            tm.listen(mmPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }


        mAudioManager.abandonAudioFocus(null);
        abandonFocus();
        // Reoriginal tells the owner false before mtelePhoneStatus is set to null, so the owner's
        // last callback reports that the audio has been handed back.
        Reoriginal();
        mAudioManager = null;
        mAudioFocusChangeListener = null;
        mAudioFocusRequest = null;
        // After this, mAudioFocusListener returns early on any further focus change.
        mContext = null;
        mtelePhoneStatus = null;
    }

    // When the adapter is on and the headset profile is connected, turns the speaker off, starts
    // SCO and records the Bluetooth route. When the adapter is off, it only clears the SCO flag
    // and logs.
    private void checkBluetoothHeadset() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            if (BluetoothHeadset.STATE_CONNECTED == headsetState) {
                mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
                mHasBlueToothSco = true;
                mHasBlueToothHeadset = true;
                tomic = false;
                toSp = false;
                Mylog.sendlogD("checkBluetoothHeadset  bluetooth headset connected");
            }
        } else {
            mHasBlueToothSco = false;
            mHasBlueToothSco = false;
            Log.e(TAG, "checkBluetoothHeadset  bluetooth is not enable");
        }
    }

    // Applies the speaker route once. SCO is stopped first if it is flagged. tomic is cleared in
    // every case, so a later swicthHeadSet applies its route again.
    private void switchToSpeaker() {
        Mylog.sendlog("==============speaker=================" + toSp);
        if (!toSp) {
            if (mHasBlueToothSco) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                Mylog.sendlog("close lanya");
                mHasBlueToothSco = false;
            }
            mAudioManager.setMode(AudioManager.STREAM_MUSIC);
            mAudioManager.setSpeakerphoneOn(true);
            ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            toSp = true;
        }
        tomic = false;
    }

    // Applies the wired-headset route once: speakerphone off and SCO stopped if it is flagged.
    // toSp is cleared first, so a later switchToSpeaker acts again.
    private void swicthHeadSet() {
        toSp = false;
        if (!tomic) {
            mAudioManager.setMode(AudioManager.STREAM_MUSIC);
            ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mAudioManager.setSpeakerphoneOn(false);
            if (mHasBlueToothSco) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mHasBlueToothSco = false;
            }
            tomic = true;
        }
    }

    // Returns 1 for a wired headset, -1 when there is no Bluetooth adapter, 2 when the adapter is
    // on and an A2DP, headset or health profile is connected, and -2 otherwise. A wired headset
    // wins over Bluetooth. Example: no wired headset, A2DP disconnected, headset profile
    // connected: state takes the connected value, which is not -1, so the method returns 2.
    // Callers handle -1 and -2 the same way.
    private int getheadsetStatsu() {
        if (mAudioManager.isWiredHeadsetOn()) {
            return 1;
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                return -1;
            }
            if (mBluetoothAdapter.isEnabled()) {
                int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
                Mylog.sendlog(" a2dp::" + a2dp + " headset:: " + headset + " health::" + health);
                int state = -1;
                // A2DP is checked first. The headset and health profiles count only when A2DP is
                // not connected.
                if (a2dp != BluetoothProfile.STATE_CONNECTED) {
                    if (headset == BluetoothProfile.STATE_CONNECTED) {
                        state = headset;
                    } else if (health == BluetoothProfile.STATE_CONNECTED) {
                        state = health;
                    }
                } else {
                    state = a2dp;
                }
                if (state != -1) //connected
                {
                    return 2;
                } else {
                    return -2;
                }
            }
        }
        return -2;
    }

    // Forces the speaker route without checking toSp. SCO is stopped if it is flagged. toSp is
    // left false, so the next switchToSpeaker applies its route again. tomic is not changed.
    private void resetSpeaker() {
        if (mHasBlueToothSco) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            mHasBlueToothSco = false;
        }
        toSp = false;
        mAudioManager.setMode(AudioManager.STREAM_MUSIC);
        mAudioManager.setSpeakerphoneOn(true);
        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
    }

    // True only when both the manager and the change listener exist. After onStop sets them to
    // null, it is false.
    private boolean isInit() {
        if (mAudioManager != null && mAudioFocusChangeListener != null) {
            return true;
        }
        return false;
    }

    // Returns 0 when nothing is requested: below API 8, at API 8 exactly (no branch matches), or
    // when isInit is false. API 9 to 26 uses the listener form of the call; above 26 a stored
    // AudioFocusRequest is used.
    private int requestTheAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT < 8) {
            return 0;
        } else if (android.os.Build.VERSION.SDK_INT > 8
                && android.os.Build.VERSION.SDK_INT <= 26) {
            if (isInit()) {
                return mAudioManager.requestAudioFocus(mAudioFocusChangeListener, // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } else if (android.os.Build.VERSION.SDK_INT > 26) {
            if (isInit()) {
                // Delayed gain is accepted, so the request can come back as delayed, and the gain
                // then arrives later through the listener.
                mAudioFocusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(mAudioFocusChangeListener)
                        .build();
                return mAudioManager.requestAudioFocus(mAudioFocusRequest);
            }
        }
        return 0;
    }

    // Releases focus for both listeners, and above API 26 also for the stored request. It does
    // nothing when isInit is false.
    private void abandonFocus() {
        if (isInit()) {
            if (android.os.Build.VERSION.SDK_INT > 8
                    && android.os.Build.VERSION.SDK_INT <= 26) {
                mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
            } else if (android.os.Build.VERSION.SDK_INT > 26) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
                mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
            }
        }
    }

    // Maps a headset connection state to a log label. Any value other than disconnected,
    // connecting or connected is labelled "disconnecting".
    private String BluteToothHeadsetStateToString(int state) {
        if (state == BluetoothHeadset.STATE_DISCONNECTED) {
            return "disconnected";
        } else if (BluetoothHeadset.STATE_CONNECTING == state) {
            return "connecting";
        } else if (BluetoothHeadset.STATE_CONNECTED == state) {
            return "connected";
        }
        return "disconnecting";
    }

    // Maps an SCO audio state to a log label. Values other than 0, 1 or 2, including the -1
    // default, are labelled "sco-error".
    private String BluteToothScoStateToString(int state) {
        if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            return "sco-disconnected";
        } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == state) {
            return "sco-connecting";
        } else if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
            return "sco-connected";
        }
        return "sco-error";
    }

    // Maps recording preset codes 0 to 4 to names. Any other value gives an empty string.
    private String CaptreamTypeToString(int streamType) {
        if (streamType == 0) {
            return "SL_ANDROID_RECORDING_PRESET_NONE";
        } else if (CAP_STREAM_TYPE_GENERIC == streamType) {
            return "SL_ANDROID_RECORDING_PRESET_GENERIC";
        } else if (CAP_STREAM_TYPE_CAMCORDER == streamType) {
            return "SL_ANDROID_RECORDING_PRESET_CAMCORDER";
        } else if (CAP_STREAM_TYPE_VOICE_RECOGNITION == streamType) {
            return "SL_ANDROID_RECORDING_PRESET_VOICE_RECOGNITION";
        } else if (CAP_STREAM_TYPE_VOICE_COMMUNICATION == streamType) {
            return "SL_ANDROID_RECORDING_PRESET_VOICE_COMMUNICATION";
        }
        return "";
    }

    // Maps playback stream codes 0 to 5 to names, using the capture constants by value: 1 is
    // system, 2 ring, 4 alarm. Any other value gives an empty string.
    private String PlaytreamTypeToString(int streamType) {
        if (streamType == 0) {
            return "SL_ANDROID_STREAM_VOICE";
        } else if (CAP_STREAM_TYPE_GENERIC == streamType) {
            return "SL_ANDROID_STREAM_SYSTEM";
        } else if (CAP_STREAM_TYPE_CAMCORDER == streamType) {
            return "SL_ANDROID_STREAM_RING";
        } else if (Play_STREAM_TYPE_MEDIA == streamType) {
            return "SL_ANDROID_STREAM_MEDIA";
        } else if (CAP_STREAM_TYPE_VOICE_COMMUNICATION == streamType) {
            return "SL_ANDROID_STREAM_ALARM";
        } else if (5 == streamType) {
            return "SL_ANDROID_STREAM_NOTIFICATION";
        }
        return "";
    }


    // Registered in the constructor. Ringing tells the owner true and forces the speaker. Idle
    // tells the owner false and routes again from getheadsetStatsu. Offhook takes the
    // wired-headset path.
    private PhoneStateListener mmPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Mylog.sendlogD("===mResumeAfterCall===");
                if (mtelePhoneStatus != null) {
                    mtelePhoneStatus.OnCtrlSpeaker(true);
                }
                mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(true);
                // resetSpeaker stops SCO and clears toSp, so the route chosen when the call goes
                // idle is applied again and not skipped.
                resetSpeaker();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Mylog.sendlogD("adfasfasfsafas");
                if (mtelePhoneStatus != null) {
                    mtelePhoneStatus.OnCtrlSpeaker(false);
                }
                int statsu = getheadsetStatsu();
                if (statsu == 1) {
                    swicthHeadSet();
                } else if (statsu == 2) {
                    // Starts SCO directly, without touching toSp or tomic, so those flags keep
                    // whatever values the ringing branch left.
                    mAudioManager.startBluetoothSco();
                    mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(true);
                    mHasBlueToothSco = true;
                } else {
                    switchToSpeaker();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Mylog.sendlogD("==CALL_STATE_OFFHOOK==");
                // Offhook always calls swicthHeadSet, whether or not a wired headset is plugged
                // in. The result is speakerphone off, with SCO stopped if it is flagged.
                swicthHeadSet();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    // Only logs call states. mBlueToothheadsetReceiver registers it on each broadcast that is not
    // an outgoing-call broadcast, and onStop stops it.
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e(TAG, "ringing" + ": remote phone number is " + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(TAG, "offhook");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(TAG, "idle");
                    break;
                default:
                    break;
            }
        }
    };


    // Handles every broadcast from the InitAudioContrl filter. It handles a wired plug change,
    // reads the Bluetooth extras, then either posts a delayed SCO start for a new Bluetooth
    // connection or routes again from getheadsetStatsu.
    private BroadcastReceiver mBlueToothheadsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Mylog.sendlogD("phone-------" + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                Mylog.sendlogD("phone-------");
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            String action = intent.getAction();
            Mylog.sendlog(" mHeadsetPlugReceiver::" + action);
            // Plug state 0 (unplugged) routes again from getheadsetStatsu. State 1 (plugged) stops
            // any SCO and takes the headset route. The extra is checked to exist first, so the
            // default value is not used.
            if (Intent.ACTION_HEADSET_PLUG.equals(action)
                    && intent.hasExtra("state")) {
                if (intent.getIntExtra("state", BluetoothProfile.STATE_CONNECTING) == 0) {
                    int statsu = getheadsetStatsu();
                    if (statsu == 1) {
                        swicthHeadSet();
                    } else if (statsu == 2) {
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                        mAudioManager.setSpeakerphoneOn(false);
                        mAudioManager.setBluetoothScoOn(true);
                        mHasBlueToothSco = true;
                    } else {
                        switchToSpeaker();
                    }
                } else if (intent.getIntExtra("state", BluetoothProfile.STATE_CONNECTING) == 1) {
                    if (mHasBlueToothSco) {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.setBluetoothScoOn(false);
                        mAudioManager.stopBluetoothSco();
                        mHasBlueToothSco = false;
                        mHasBlueToothHeadset = false;
                    }

                    swicthHeadSet();
                    mHasBlueToothSco = false;
                    mHasBlueToothHeadset = false;
                }
            }
            // The missing-extra defaults are all "disconnected", so actions that lack these extras
            // read as disconnected.
            int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            int preStatus = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);

            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int device = -1;
            // device stays -1 unless the adapter extra reports connected and a device extra is
            // present. An exception during the class lookup also leaves it at -1.
            if (adapterState == BluetoothAdapter.STATE_CONNECTED && null != bluetoothDevice) {
                try {
                    bluetoothDevice.getName();

                    device = null == bluetoothDevice ? -1 : bluetoothDevice.getBluetoothClass().getMajorDeviceClass();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                device = -1;
            boolean isConnected = false;
            int blueAudiostatus = 0;
            // Bond-state changes are only logged and never change the route.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bondDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    Mylog.sendlogD("正在配对");
                } else if (bondDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Mylog.sendlogD("配对");
                } else if (bondDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    Mylog.sendlogD("取消");
                }
            } else {
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // An ACL connect forces device to the audio/video major class, so any ACL
                    // connect takes the delayed-SCO branch below.
                    device = BluetoothClass.Device.Major.AUDIO_VIDEO;
                    Bluesco = true;
                } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // isConnected is set for every headset-profile change. blueAudiostatus holds
                    // the reported state: 0 disconnected, 1 connecting, 2 connected.
                    isConnected = true;
                    blueAudiostatus = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                    Mylog.sendlog(" CONNECTION_STATE_CHANGED:: " + blueAudiostatus + "");
                } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    //status 0 disconnected, 1 connected, 2 connecting
                    status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                    // Only SCO state 1 (connected) sets isConnected. Connecting (2) and
                    // disconnected (0) leave it false.
                    if (status != 0 && status == 1) {
                        isConnected = true;
                    }
                    Mylog.sendlog("android.media.ACTION_SCO_AUDIO_STATE_UPDATED::" + status);
                }
            }

            Log.e(TAG, "BlueToothheadsetReceiver " + " state:" + status + " preState:" + preStatus + " " + action + " " + device);

            // Example: ACL_CONNECTED makes device non-negative, so SCO starts 1 s later.
            // ACL_DISCONNECTED always falls to the branch that routes again.
            if (device != -1 && !action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || status == BluetoothHeadset.STATE_CONNECTED) {

                    // SCO starts 1 s later on mHandler's thread, so onReceive returns at once and
                    // onStop can cancel it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Mylog.sendlogD("--------8888888888888---------------->>>>");
                            mAudioManager.startBluetoothSco();
                            mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                            mAudioManager.setSpeakerphoneOn(false);
                            mAudioManager.setBluetoothScoOn(true);
                            mHasBlueToothSco = true;
                            mHasBlueToothHeadset = true;
                        }
                    }, 1000);
                }
            } else {
                // Routes again from what is present now. A wired headset always wins, and when
                // nothing is found the speaker is used.
                int statsu = getheadsetStatsu();
                Mylog.sendlog(" ====BlueToothheadsetReceiver====" + statsu);
                if (statsu == 1) {
                    swicthHeadSet();
                    mHasBlueToothSco = false;
                    mHasBlueToothHeadset = false;
                } else if (statsu == 2) {
                    boolean isEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();

                    Mylog.sendlog("===mHasBlueToothSco===" + mHasBlueToothSco + " " + isEnable + "  blueAudiostatus:: " + blueAudiostatus + " setBlue::" + isConnected);
                    // SCO is started when it isn't flagged yet. When it is flagged, it is started
                    // again only if a headset-profile broadcast reports connecting or connected.
                    // Example: flagged SCO, then profile state 2: isConnected is true and
                    // blueAudiostatus is 2, so SCO is started again.
                    if (!mHasBlueToothSco) {
                        Mylog.sendlog("to Bluetooth");
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                        mAudioManager.setSpeakerphoneOn(false);
                        mAudioManager.setBluetoothScoOn(true);
                        mHasBlueToothSco = true;
                        mHasBlueToothHeadset = true;
                        toSp = false;
                        tomic = false;
                    } else if (isConnected && (blueAudiostatus == 1 || blueAudiostatus == 2))
                    {
                        Mylog.sendlog("to Bluetooth");
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                        mAudioManager.setSpeakerphoneOn(false);
                        mAudioManager.setBluetoothScoOn(true);
                        mHasBlueToothSco = true;
                        mHasBlueToothHeadset = true;
                        toSp = false;
                        tomic = false;
                    } else {
                        Mylog.sendlog("===switchToSpeaker==");
                        // Acts only when the SCO state differs from the last one seen, and not on
                        // the last state handed over as a sticky broadcast at registration.
                        // Example: reports 0 then 0 switch to the speaker once; the second 0 is
                        // ignored.
                        if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                            int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                            if (scoState != lastScoState && !isInitialStickyBroadcast()) {
                                lastScoState = scoState;
                                if (lastScoState == 0) {
                                    toSp = false;
                                    switchToSpeaker();
                                    mHasBlueToothSco = false;
                                    mHasBlueToothHeadset = false;
                                }
                            }
                        }
                    }
                } else {
                    switchToSpeaker();
                    mHasBlueToothSco = false;
                    mHasBlueToothHeadset = false;
                }
            }
        }
    };

    // When the adapter extra reports off, it switches to the speaker. For SCO updates, state 0
    // switches to the speaker, and state 1 or an unflagged SCO starts SCO. Example: state 0 runs
    // switchToSpeaker, which clears mHasBlueToothSco, so the !mHasBlueToothSco test then holds and
    // the SCO start block runs as well.
    private BroadcastReceiver mBlueToothScoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            Mylog.sendlogD("  blueState==" + blueState);
            if (blueState == BluetoothAdapter.STATE_OFF) {
                Mylog.sendlogD("============================");
                switchToSpeaker();
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Log.e(TAG, "BT SCO state changed : " + status + " mHasBlueToothSco:" + mHasBlueToothSco);
                // status = 0 or -1 lanya shi bai
                if (status == 0)
                    switchToSpeaker();
                if (status == 1 || !mHasBlueToothSco) {
                    mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                    mHasBlueToothSco = true;
                    toSp = false;
                    Mylog.sendlogD("lanya========OK ");
                } else if (status == 0) {
                    switchToSpeaker();
                } else {
                    Log.e(TAG, "lideshou: ### status:" + status);
                    switchToSpeaker();
                }
            }
        }
    };

    // Handles wired plug changes the same way as the plug part of mBlueToothheadsetReceiver:
    // unplug routes again, plug takes the headset route and stops any SCO. onStop unregisters it
    // when the field is not null.
    private BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Mylog.sendlog(" mHeadsetPlugReceiver::" + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)
                    && intent.hasExtra("state")) {
                if (intent.getIntExtra("state", BluetoothProfile.STATE_CONNECTING) == 0) {
                    int statsu = getheadsetStatsu();
                    if (statsu == 1) {
                        swicthHeadSet();
                    } else if (statsu == 2) {
                        mAudioManager.startBluetoothSco();
                        mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                        mAudioManager.setSpeakerphoneOn(false);
                        mAudioManager.setBluetoothScoOn(true);
                        mHasBlueToothSco = true;
                    } else {
                        switchToSpeaker();
                    }
                } else if (intent.getIntExtra("state", BluetoothProfile.STATE_CONNECTING) == 1) {
                    if (mHasBlueToothSco) {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager.setBluetoothScoOn(false);
                        mAudioManager.stopBluetoothSco();
                        mHasBlueToothSco = false;
                        mHasBlueToothHeadset = false;
                    }
                    swicthHeadSet();
                    mHasBlueToothSco = false;
                    mHasBlueToothHeadset = false;
                }
            }
        }
    };


    // A transient loss tells the owner true, clears the route flags, and 1 s later on a new thread
    // restores normal mode, the speaker and the ring stream at its maximum volume. Any other
    // change, gain or permanent loss included, routes again 1 s later through mHandler.
    private OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d("kkp", "============================ foucs change " + focusChange);
            // onStop sets mContext to null, so after teardown every focus change is ignored.
            if (mContext == null)
                return;
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (mtelePhoneStatus != null) {
                    mtelePhoneStatus.OnCtrlSpeaker(true);
                }
                // Runs on a new thread, not mHandler, so onStop cannot cancel it. Any exception in
                // the route calls, including one from fields that onStop has set to null during
                // the sleep, is caught and printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            mAudioManager.setMode(AudioManager.MODE_NORMAL);
                            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            mAudioManager.setSpeakerphoneOn(true);
                            ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_RING);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_RING,
                                    mAudioManager.getStreamMaxVolume(
                                            AudioManager.STREAM_RING),
                                    AudioManager.FLAG_PLAY_SOUND);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Clearing the flags straight away lets the next route switch apply again instead
                // of skipping.
                mHasBlueToothSco = false;
                mHasBlueToothHeadset = false;
                tomic = false;
                toSp = false;
            } else {
                // Runs 1 s later on mHandler's thread, so onStop can cancel it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetSpeaker();
                        if (mtelePhoneStatus != null) {
                            mtelePhoneStatus.OnCtrlSpeaker(false);
                        }
                        // resetSpeaker has already turned the speaker on, and toSp is then set to
                        // true. Example: no headset present: switchToSpeaker sees toSp true and
                        // only clears tomic.
                        tomic = false;
                        toSp = true;
                        int statsu = getheadsetStatsu();
                        if (statsu == 1) {
                            tomic = false;
                            swicthHeadSet();
                        } else if (statsu == 2) {
                            mAudioManager.startBluetoothSco();
                            mAudioManager.setMode(AudioManager.STREAM_MUSIC);
                            mAudioManager.setSpeakerphoneOn(false);
                            mAudioManager.setBluetoothScoOn(true);
                            mHasBlueToothSco = true;
                            tomic = false;
                            toSp = false;
                        } else {
                            switchToSpeaker();
                        }
                    }
                }, 1000);

            }
        }
    };

    // Runs the route changes posted to it. Of a message it reads msg.arg1, ignores the four focus
    // codes and logs any other value.
    private Handler mHandler = new Handler() {
        // Made with the no-argument constructor, so it binds to the Looper of the thread that
        // constructs AudioContrl, and every posted Runnable runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            // Runnables posted with postDelayed run directly and never reach handleMessage. Only
            // Messages that are sent arrive here.
            switch (msg.arg1) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                default:
                    Log.d(TAG, "Unknown audio focus change code");
            }
        }
    };
}
