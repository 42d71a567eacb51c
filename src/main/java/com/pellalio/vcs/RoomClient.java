package com.pellalio.vcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.pellalio.vcs.Models.Account;
import com.pellalio.vcs.Models.ChannelType;
import com.pellalio.vcs.Models.Command;
import com.pellalio.vcs.Models.ConferenceRole;
import com.pellalio.vcs.Models.DeviceState;
import com.pellalio.vcs.Models.HandUpStatus;
import com.pellalio.vcs.Models.MessageType;
import com.pellalio.vcs.Models.MuteState;
import com.pellalio.vcs.Models.Operation;
import com.pellalio.vcs.Models.RelieveAstate;
import com.pellalio.vcs.Models.Result;
import com.pellalio.vcs.Models.Room;
import com.pellalio.vcs.Models.SharingType;
import com.pellalio.vcs.Models.Stream;
import com.pellalio.vcs.Models.StreamType;
import com.pellalio.vcs.Models.TerminalType;
import com.pellalio.vcs.bean.AudioInfoBean;
import com.pellalio.vcs.bean.AudioSpeechStatusBean;
import com.pellalio.vcs.bean.AudioStatusBean;
import com.pellalio.vcs.bean.CastBean;
import com.pellalio.vcs.bean.CastWrapperBean;
import com.pellalio.vcs.bean.MediaStatusBean;
import com.pellalio.vcs.bean.RecvInfoBean;
import com.pellalio.vcs.bean.RoomBean;
import com.pellalio.vcs.bean.UploadInfoBean;
import com.pellalio.vcs.impl.DownstreamLevelImpl;
import com.pellalio.vcs.impl.MqttConnectStatusImpl;
import com.pellalio.vcs.impl.ProbeInfoImpl;
import com.pellalio.vcs.util.ActivityLauncher;
import com.pellalio.vcs.util.CalculateUtil;
import com.pellalio.vcs.util.MessageManager;
import com.google.protobuf.InvalidProtocolBufferException;
import com.norbeza.android.AudioRecordOnFrame;
import com.norbeza.android.AudioStatusInfo;
import com.norbeza.android.CameraFrame;
import com.norbeza.android.EGL.EGLBackEnv;
import com.norbeza.android.IVCSCB;
import com.norbeza.android.InterfaceHelper.IAudioModeListener;
import com.norbeza.android.LocalAudioOnFrame;
import com.norbeza.android.LocalVideoOnFrame;
import com.norbeza.android.MyScreenStatus;
import com.norbeza.android.UploadUserBean;
import com.norbeza.android.VCS_EVENT_TYPE;
import com.norbeza.android.VcsApi;
import com.norbeza.android.ikPlayer.VcsPlayerGlSurfaceView;
import com.norbeza.android.ikPlayer.VcsPlayerGlTextureView;
import com.norbeza.android.realPreviewSize;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room meeting core class
 */
public class RoomClient implements IVCSCB, realPreviewSize, CameraFrame , UdpSocket.ErrorBack{
    private static final String TAG = "RoomClient";
    /**
     * BOARD_NONE and BOARD_OPEN are whiteboard states; the STREAM_* values are the powers of two
     * that trackToMask returns for tracks 0, 1 and 2, which is also how stream ids are compared
     * with engine channel numbers.
     */
    private static final int BOARD_NONE = 0;
    private static final int BOARD_OPEN = 1;
    private static final int STREAM_SUB = 1;
    private static final int STREAM_MAIN = 2;
    private static final int STREAM_SHARE = 4;
    /**
     * Gates the verbose Log output in the callbacks and pickers; enableLog also passes the flag on
     * to calculateUtil.
     */
    private boolean log = false;
    private Activity mActivity;
    /**
     * Per-SDK number given to the constructor; it keys the engine's VAD, denoise and PLC settings,
     * is the first argument of every legacy VCS_SendMessage, and becomes the room's sdkNo in the
     * two-argument setRoom.
     */
    private int sdkNo;
    /**
     * Engine room handle: -1 until open() creates the media room and again after close(), and
     * passed to every per-room engine call, so those calls only work between the two.
     */
    private int roomHandle;
    private String meetingAddress;
    /**
     * Resolved by setMeetingAddr and used by sendPck only on the UDP path; it stays null if
     * resolution failed or was never requested.
     */
    private InetAddress iNetMeetingAddress;
    private int meetingPort;//信令端口
    private String streamAddress = "";
    /**
     * An empty id selects the UDP transport in open() and sendPck; a non-empty id, set by
     * setMqttServerId, selects MQTT topics and is cleared again by close().
     */
    private String meetingServerId = "";
    private int streamPort;//流媒体go端口
    /**
     * Written by setFps only; the fps field below is what MeetingThread timing and the advertised
     * stream descriptors read.
     */
    private int resolutionFps = 25;
    /**
     * Main-stream fps, size and bitrate (kbps) hold the last setVideoOutput values and feed the
     * stream entries that useMultiStream appends to the account; the small* fields play the same
     * role for setMinVideoOutput.
     */
    private int fps = 25;
    private int smallFps = 15;
    private int videoW = 1280;
    private int videoH = 720;
    private int smallVideoW = 320;
    private int smallVideoH = 180;
    private int bitRate = 900;
    private int smallBitRate = 125;//kbps
    /**
     * Both room and account are immutable protobuf messages replaced whole; the synchronized
     * getters and setters guard the reference so threads always see a complete snapshot.
     */
    private Room room;
    private Account account;

    private CalculateUtil calculateUtil;
    private ReceiveThread mReceiveThread;
    private MeetingThread mThread;
    private RoomEvent roomEvent;
    private RoomHostEvent roomHostEvent;
    private RoomXChatEvent roomXChatEvent;
    /**
     * Set from enter and heartbeat replies; heartbeatAndInfo sends a heartbeat while it is true
     * and keeps retrying the enter request while it is false.
     */
    private boolean entered;
    private VcsApi api;
    /**
     * Volatile because ReceiveThread and MeetingThread spin on it; the constructors clear it,
     * open() sets it and close() clears it, which ends both loops.
     */
    private volatile boolean active = true;

    /**
     * Only created on the UDP path in open(); sendPck and receiveUdp skip their work while it is
     * null.
     */
    private UdpSocket udpSocket;
    /**
     * When true, every member except the current sharer is picked for audio only and reported to
     * the listener with video closed.
     */
    private boolean audioMode = false;
    /**
     * Gates all legacy JSON cast messages (castMessage, back, muteMember, kickOut); the new
     * protobuf packets are sent either way.
     */
    boolean sendOldProtocol = false;

    /**
     * Decimal text of the sharing member's stream id, compared with "" + id; onNotifyRoom sets it
     * when the sharing type number is 3 and clears it when the number is 0.
     */
    String shareAccountSdkNo = "";

    boolean isFront = true;

    /**
     * Numeric terminal type turned into TerminalType.forNumber when an account is built.
     */
    private int terminalType = 2;

    private boolean enableWatermark = false;

    private MyScreenStatus myScreenStatus;

    /**
     * Last picker choice per remote stream id as audio and video flags, written by setPicker and
     * read back when a member joins or a global mute toggle must keep the other media kind
     * unchanged.
     */
    private HashMap<Integer, MediaStatusBean> mediaStatusBeans = new HashMap<>();
    /**
     * Counts consecutive bad upload reports in the VCS_STATIST_SEND branch and returns to 0 on the
     * first good one.
     */
    private int statusErrorCount = 0;
    /**
     * Counts heartbeat and enter packets sent over MQTT plus UDP send failures; an OK enter or
     * heartbeat reply resets it, and checkHeartBeatError reports a local timeout once it reaches
     * heartBeatErrorCountTime.
     */
    private int heartBeatErrorCount = 0;
    private final int heartBeatErrorCountTime = 6;
    /**
     * With about one upload report per second, a VcsTimeout onEnter is raised every 60 consecutive
     * bad reports.
     */
    private final int connectErrorTime = 60;

    /**
     * Both gaps are static, so they are shared by every RoomClient instance; they are in
     * milliseconds.
     */
    static int audioStatusCallbackGap = 3000;
    static int recvCallbackGap = 1000;

    /**
     * Last level passed to onDownstreamLevel, so the listener only hears about changes.
     */
    private int downNetLevel = DownstreamLevelImpl.UNDEFINED;
    private DownstreamLevelImpl downstreamLevel;
    /**
     * recvReportCount throttles onRecvInfo by recvCallbackGap; downStreamReportCount and
     * downStreamCallbackGap throttle the downstream level calculation by report count.
     */
    int recvReportCount = 0;
    int downStreamReportCount = 0;
    int downStreamCallbackGap = 5;

    private ProbeInfoImpl mProbeInfoListener;

    /**
     * 1 by default; passed to VCS_No_Pick_Audio on connect, and while it is 1 a joining member is
     * only picked if it is already in pickList.
     */
    private int noPickAudio = 1;

    /**
     * Marks stream ids whose remembered track mask has been replayed since they joined, so
     * VCS_USER_JOIN_IN replays it only once; VCS_USER_EVENT_OUT clears the mark.
     */
    private SparseIntArray memberPushInitMap = new SparseIntArray();
    /**
     * Last track mask requested per stream id; it is replayed after connecting, reconnecting or
     * rejoining, and forgotten on exit or when enableRecv closes both media.
     */
    private SparseIntArray memberTrackMap = new SparseIntArray();
    /**
     * Global toggles set by enableRecvAudio(0, ...) and enableRecvVideo(0, ...) and applied to
     * members that join afterwards.
     */
    private boolean isMute = false;
    private boolean isCloseVideo = false;

    /**
     * Builds and configures the engine in a fixed order: register and init first, then mono audio
     * output and the per-sdkNo audio processing, then the camera default and the event sinks,
     * which are registered while roomHandle is still -1.
     */
    public RoomClient(Activity activity, int sdkNo) {
        mActivity = activity;
        api = new VcsApi(activity);
        this.sdkNo = sdkNo;
        roomHandle = -1;
        // Keeps the worker loops idle until open() sets it again.
        active = false;
        api.VCS_RegisterSDK();
        api.VCS_Init();
        api.VCS_setAudioChannels(1);
        api.VCS_CreateAudioOutput(22000);
        api.VCS_FrequencyShifter(1);
        api.VCS_SetOutPutVad(sdkNo, 1);
        api.VCS_SteOutputDen(sdkNo, 1);
        api.VCS_SetRoomPlc(sdkNo, 2);
        // Also leaves isFront true, which picks the front-camera SEI angle table and camera id 1
        // for preview views.
        setDefaultBackCamera(false);
        api.VCS_SetRoomEvent(roomHandle, this, mActivity);
        api.VCS_SetPicDataEvent(roomHandle, RoomClient.this, mActivity);
        // 默认推大码流
        setMCUTrack(1);
        calculateUtil = new CalculateUtil();
        // Screen-encoder status callback; it reads getAccount(), so it expects setAccount to have
        // run before the engine reports screen status.
        api.setMmyScreenStatus((fps, bitrate, width, height) -> {
            // The engine reports bits per second; integer division gives kilobits, for example
            // 921600 becomes 900.
            bitrate = bitrate/1024;
            if (myScreenStatus != null){
                myScreenStatus.onScreenEnStatus(fps, bitrate, width, height);
            }
            Account.Builder builder = getAccount().toBuilder();
            List<Stream.Builder> list = builder.getStreamsBuilderList();
            for (Stream.Builder streamBuilder:list){
                if (streamBuilder.getId() == RECORDING_STREAM_ID){ // 录屏能力
                    // These setters change the nested stream builder in place; the build() results
                    // are discarded and the change reaches the account only when the outer builder
                    // is built below.
                    streamBuilder.setFps(fps).build();
                    streamBuilder.setBitrate(bitrate).build();
                    streamBuilder.setWidth(width).build();
                    streamBuilder.setHeight(height).build();
                    break;
                }
            }
            setAccount(builder.build());
        });
    }

    /**
     * Same setup as the two-argument constructor, except that a non-empty trace first opens an
     * engine trace at level 3; an empty string skips tracing and a null one throws before the
     * engine is configured.
     */
    public RoomClient(Activity activity, int sdkNo, String trace) {
        mActivity = activity;
        api = new VcsApi(activity);
        if (!trace.isEmpty()) {
            api.VCS_openTrace(trace, 3);
        }
        this.sdkNo = sdkNo;
        roomHandle = -1;
        active = false;
        api.VCS_RegisterSDK();
        api.VCS_Init();
        api.VCS_setAudioChannels(1);
        api.VCS_CreateAudioOutput(22000);
        api.VCS_FrequencyShifter(1);
        api.VCS_SetOutPutVad(sdkNo, 1);
        api.VCS_SteOutputDen(sdkNo, 1);
        api.VCS_SetRoomPlc(sdkNo, 2);
        setDefaultBackCamera(false);
        api.VCS_SetRoomEvent(roomHandle, this, mActivity);
        api.VCS_SetPicDataEvent(roomHandle, RoomClient.this, mActivity);
        // 默认推大码流
        setMCUTrack(1);
        calculateUtil = new CalculateUtil();
        api.setMmyScreenStatus((fps, bitrate, width, height) -> {
            bitrate = bitrate/1024;
            if (myScreenStatus != null){
                myScreenStatus.onScreenEnStatus(fps, bitrate, width, height);
            }
            Account.Builder builder = getAccount().toBuilder();
            List<Stream.Builder> list = builder.getStreamsBuilderList();
            for (Stream.Builder streamBuilder:list){
                if (streamBuilder.getId() == RECORDING_STREAM_ID){ // 录屏能力
                    streamBuilder.setFps(fps).build();
                    streamBuilder.setBitrate(bitrate).build();
                    streamBuilder.setWidth(width).build();
                    streamBuilder.setHeight(height).build();
                    break;
                }
            }
            setAccount(builder.build());
        });
    }

    /**
     * Last display rotation in degrees; it is refreshed on preview size changes and upload reports
     * and passed to preview views as the landscape angle.
     */
    int angle;
    private EGLBackEnv eglBackEnv;
    //需要先初始化
    public void initFaceBeautyEnv(int width, int height) {
        if (eglBackEnv == null) {
            eglBackEnv = new EGLBackEnv(width, height);
            eglBackEnv.setContext(mActivity);
        }
    }

    //退出课堂的时候再销毁
    public void destroyFaceBeautyEnv() {
        if (eglBackEnv != null) {
            eglBackEnv.destroy();
            eglBackEnv = null;
        }
    }

    //接口回调线程中调用
    public void inputFaceBeautyData(byte[] data, int width, int height, long stamp) {
        if (api != null) {
            if (eglBackEnv != null) {
                api.VCS_InputData(data, width, height, stamp, true);
            } else {
                api.VCS_InputData(data, width, height, stamp, false);
            }
        }
    }

    /**
     * 设置特殊配置的设备 音频模式
     *
     * @param audioMode 是否是音频模式
     */
    public void enableAudioMode(boolean audioMode) {
        this.audioMode = audioMode;
        for (Account account : getAccountList().values()) {
            if (audioMode) {
                if (shareAccountSdkNo.equals("" + account.getStreamId())) {
                    roomEvent.onNotifyAccount(account);
                } else {
                    roomEvent.onNotifyAccount(account.toBuilder().setVideoState(DeviceState.DS_Closed).build());
                }
            } else {
                roomEvent.onNotifyAccount(account);
            }
        }
        for (Integer id : pickList) {
            if (!shareAccountSdkNo.equals("" + id)) {
                pickMember(id, true);
            }
        }
    }

    /**
     * 根据参数（默认为1000ms）去告诉上层接收流信息的状态，上层用接口为 void onRecvInfo(String json);
     * <p>
     * json 结构为 JsonObject，内嵌值为 `recvinfo`，`recvinfo` 的结构为 JsonArray，数组中为 JsonObject。
     * JsonArray 中的 JsonObject，都代表着一个流的信息。
     * <p>
     * `linkid` 为当前流的 sdk
     *
     * @param second 回调间隔（毫秒）
     */
    public void setRecvCallbackGap(int second) {
        RoomClient.recvCallbackGap = second;
    }

    /**
     * 根据参数（默认为 3000ms）去告诉上层音频信息的状态
     *
     * @param second 回调间隔（毫秒）
     */
    public void setAudioStatusCallbackGap(int second) {
        RoomClient.audioStatusCallbackGap = second;
    }

    /**
     * 互动引擎实例
     *
     * @return 调用 API 实例
     */
    public VcsApi getApi() {
        return api;
    }

    /**
     * 是否允许打印日志
     *
     * @param log true 允许，false 不允许，默认不允许
     */
    public void enableLog(boolean log) {
        // The flag is stored before calculateUtil is touched, so logging in this class follows it
        // even when calculateUtil is absent.
        this.log = log;
        if (calculateUtil != null)
            calculateUtil.enableLog(log);
    }

    /**
     * Audio scheduling
     *
     * @param audio_ctl<BOOL> true The default is automatic scheduling, the other seven native SDK internal callback interface invalidation developers need to pay attention<BR>
     *                        false This scenario requires the developer to call the audio playback and recording module interface.
     */
    public void setAudioAutoRelease(boolean audio_ctl) {
        if (api != null) {
            api.VCS_Audio_CTL(audio_ctl);
        }
    }

    /**
     * Keyed by sdkNo, not roomHandle, so it can be called before open().
     */
    public void setAgcAec(int agc, int aec) {
        api.VCS_SetOutputAgc(sdkNo, agc);
        api.VCS_SetOutputAec(sdkNo, aec);
    }

    /**
     * 设置平台提供的互动事件回调。
     * 在这里您可以获得用户输入、发送后的状态，获得观看流的操作引脚等。
     */
    public void setRoomEvent(RoomEvent roomEvent) {
        this.roomEvent = roomEvent;
    }

    /**
     * 设置视频编码器编码质量，此设置对软编有效。
     * 这里的编码质量只提供几种大概的区分等级。如果要更准确的控制清晰度，可以在创建发送流时候直接设置分辨率、帧率、码率等视频编码参数。
     */
    public void setEncoderQuality(int level) {
        if (api != null) {
            api.VCS_setParams(VCS_EVENT_TYPE.VCS_SET_ENQUALITY, level, 0, "");
        }
    }

    public void setAdaptBitrate(boolean enabled) {
        if (api != null) {
            api.VCS_setParams(VCS_EVENT_TYPE.VCS_SET_ADAPT_BITRATE, enabled ? 1 : 0, 0, "");
        }
    }

    /**
     * 设置平台会议主持人的互动事件回调。
     * 主要用于主持人回收、移交与联席主持人通知。
     */
    public void setRoomHostEvent(RoomHostEvent roomHostEvent) {
        this.roomHostEvent = roomHostEvent;
    }


    public void setRoomXChatEvent(RoomXChatEvent roomXChatEvent) {
        this.roomXChatEvent = roomXChatEvent;
    }

    /**
     * 设置默认前后置摄像头 此方法需要再开始创建推流通道之前调用
     */
    public void setDefaultBackCamera(boolean backCamera) {
        if (api != null) {
            api.setDefaultBackCamera(backCamera);
            isFront = !backCamera;
        }
    }

    /**
     * 切换前后置摄像头 开发者需要在视频预览初始化成功之后调用 此方法
     */
    public void switchCamera(boolean isBackCamera) {
        api.VCS_switchCamera(isBackCamera);
        isFront = !isBackCamera;
    }

    /**
     * 是否发送老协议
     */
    public void setSendOldProtocol(boolean send) {
        sendOldProtocol = send;
    }

    /**
     * 打开 或者关闭，摄像头闪光灯
     */
    public void cameraLight(boolean light) {
        api.VCS_Camera_Light(light);
    }

    /**
     * 设置会议使用服务器信息。
     * MQTT使用的topic  vcs/room/[id]/[token]
     */
    public void setMqttServerId(String meeting_server_id) {
        this.meetingServerId = meeting_server_id;
        ctrlSendTopic = "vcs/room/" + meetingServerId + "/" + VcsServer.getInstance().getToken();
        ctrlRecvTopic = "vcs/roomclient/" + VcsServer.getInstance().getToken();
        MessageManager.getInstance().setCtrlInfo(ctrlSendTopic, ctrlRecvTopic);
        MessageManager.getInstance().subscribeTopic(ctrlRecvTopic);
        MessageManager.getInstance().setCtrlCallback(packet -> {
            try {
                onPacket(packet);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same as the one-argument form, but also registers a connection status callback, which
     * close() clears again.
     */
    public void setMqttServerId(String meeting_server_id, MqttConnectStatusImpl impl) {
        this.meetingServerId = meeting_server_id;
        ctrlSendTopic = "vcs/room/" + meetingServerId + "/" + VcsServer.getInstance().getToken();
        ctrlRecvTopic = "vcs/roomclient/" + VcsServer.getInstance().getToken();
        MessageManager.getInstance().setCtrlInfo(ctrlSendTopic, ctrlRecvTopic);
        MessageManager.getInstance().setMqttConnectStatusCallback(impl);
        MessageManager.getInstance().subscribeTopic(ctrlRecvTopic);
        MessageManager.getInstance().setCtrlCallback(packet -> {
            try {
                onPacket(packet);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 设置会议信令地址，并解析该地址。
     */
    public void setMeetingAddr(final String meetingAddress, int meetingPort) {
        this.meetingAddress = meetingAddress;
        this.meetingPort = meetingPort;
        Thread thread = new Thread(() -> {
            try {
                iNetMeetingAddress = InetAddress.getByName(meetingAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Token sent in most signalling requests and used when creating the media room.
     */
    private String session;

    private String getSession() {
        return session;
    }

    /**
     * 得到当前会议对象。
     *
     * @return 当前的会议对象。
     */
    public Room getRoom() {
        synchronized (this) {
            return room;
        }
    }

    private void setRoom(Room room) {
        synchronized (this) {
            this.room = room;
        }
    }

    /**
     * 音视频业务流服务器地址设置。
     *
     * @param address 服务器地址。
     * @param port    端口号。
     * @param session 连接密钥。
     */
    public void setStreamAddr(String address, int port, String session) {
        this.streamAddress = address;
        this.streamPort = port;
        this.session = session;
        if (null != api) {
            api.VCS_CreateRoom(address, port, "" + sdkNo, session);
        }
    }

    public void setStreamAddr(String address, int port) {
        this.streamAddress = address;
        this.streamPort = port;
    }

    /**
     * 设置房间信息。
     *
     * @param id      房间ID。
     * @param session 房间的连接密钥。
     */
    public void setRoom(String id, String session) {
        Room.Builder builder = Room.newBuilder();
        builder.setId(id);
        builder.setSdkNo("" + sdkNo);
        this.room = builder.build();
        this.session = session;
    }

    /**
     * 设置房间信息。
     *
     * @param id      房间ID。
     * @param sdkNo   设置该房间的 sdkNo。
     * @param session 房间的连接密钥。
     */
    public void setRoom(String id, int sdkNo, String session) {
        Room.Builder builder = Room.newBuilder();
        builder.setId(id);
        builder.setSdkNo("" + sdkNo);
        this.room = builder.build();
        this.session = session;
    }

    /**
     * 得到当前用户账号的信息。
     *
     * @return 当前用户账号的信息。
     */
    public Account getAccount() {
        synchronized (this) {
            return account;
        }
    }

    /**
     * 设置当前用户信息。
     *
     * @param id:        用户的唯一编号。
     * @param sId:       用户的流编号。
     * @param name:      用户的手机。
     * @param nickname:  用户的名称。也就是用户使用的昵称。
     * @param portrait:  用户的头像链接。
     */
    public void setAccount(String id, String sId, String name, String nickname, String portrait) {
        synchronized (this) {
            Account.Builder builder = Account.newBuilder();
            builder.setId(id);
            builder.setStreamId(Integer.parseInt(sId));
            builder.setName(name);
            builder.setNickname(nickname);
            builder.setNetLevel(4);
            builder.setPortrait(portrait == null ? "" : portrait);
            builder.setTerminalType(TerminalType.forNumber(terminalType));
            builder.setVideoState(DeviceState.DS_Active);
            builder.setAudioState(DeviceState.DS_Active);
            this.account = builder.build();
        }
    }

    /**
     * 设置当前用户信息。
     *
     * @param id:                用户的唯一编号。
     * @param sId:               用户的流编号。
     * @param name:              用户的手机。
     * @param nickname:          用户的名称。也就是用户使用的昵称。
     * @param portrait:          用户的头像链接。
     * @param relativePortrait： 用户的相对头像链接。
     */
    public void setAccount(String id, String sId, String name, String nickname, String portrait, String relativePortrait) {
        synchronized (this) {
            Account.Builder builder = Account.newBuilder();
            builder.setId(id);
            builder.setStreamId(Integer.parseInt(sId));
            builder.setName(name);
            builder.setNickname(nickname);
            builder.setNetLevel(4);
            builder.setPortrait(portrait == null ? "" : portrait);
            builder.setRelativePortrait(relativePortrait == null ? "" : relativePortrait);
            builder.setTerminalType(TerminalType.forNumber(terminalType));
            builder.setVideoState(DeviceState.DS_Active);
            builder.setAudioState(DeviceState.DS_Active);
            this.account = builder.build();
        }
    }

    private void setAccount(Account account) {
        synchronized (this) {
            this.account = account;
        }
    }

    /**
     * 启动会议信令收发线程
     */
    private void StartMeetingThread() {
        if (null == mThread) {
            mThread = new MeetingThread(this);
            mThread.start();
        }
        if (null == mReceiveThread) {
            mReceiveThread = new ReceiveThread(this);
            mReceiveThread.start();
        }
    }

    /**
     * Seconds since the last enter or heartbeat, counted by heartbeatAndInfo; setters that send
     * their own heartbeat reset it so the next periodic one waits a full ten seconds.
     */
    private int sec = 0;

    // 每秒获取上下行状态，每 10 秒发送一次心跳并检查成员的本地心跳
    private void heartbeatAndInfo() {
        sec++;
        if (api != null) {
            api.VCS_GetUploadStatus();
            api.VCS_GetRecvStatus();
        }
        // Runs every tenth call; each member's age then grows by 10, so a member with no account
        // or enter notice for six rounds (about a minute) reaches 60 and is expired.
        if (sec >= 10) {
            if (entered) {
                heartbeatMsg();
            } else {
                enterRoomMsg();
            }
            sec = 0;
            // Expired keys are gathered first and removed after the loop; the exit notice itself
            // runs on the UI thread, which also drops the member from accountList and its track
            // mask.
            List<Integer> cutoffList = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : heartBeatAccountList.entrySet()) {
                entry.setValue(entry.getValue() + 10);
                if (entry.getValue() >= 60) {
                    cutoffList.add(entry.getKey());
                }
                if (log)
                    Log.i(TAG, "localHeartBeat:::sdk_no:" + entry.getKey() + "   time:" + entry.getValue());
            }
            if (cutoffList.size() > 0) {
                for (Integer key : cutoffList) {
                    heartBeatAccountList.remove(key);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // accountList.get runs inside the runnable, and eventOnNotifyExit
                            // returns quietly if the member is already gone.
                            eventOnNotifyExit(accountList.get(key));
                        }
                    });
                }
            }
        }
    }

    AudioStatusCallback mAudioStatusCallback;
    /**
     * Command words and the message type used in legacy JSON cast messages.
     */
    private static final String CAST_CMD_UPDATE = "update";
    private static final String CAST_CMD_QUIT = "quit";
    private static final String CAST_CMD_END = "end";
    private static final String CAST_CMD_ENABLE = "enable";
    private static final String CAST_CMD_KICK = "kick";
    private static final String CAST_TYPE_NOTIFY = "notify";

    /**
     * 此方法用以获取房间用户的音频状态，开发者可根据这些状态修改 UI 。
     * 事件 10 回调 onSpeechStatus（当前是否在讲话），事件 34 回调 onAudioStatus（各路音频的电平信息）。
     */
    public void setAudioStatusCallback(AudioStatusCallback callback) {
        if (api == null) {
            return;
        }
        this.mAudioStatusCallback = callback;
        api.VCS_SetAudioEventCallback(new AudioStatusInfo() {
            @Override
            public void OnAudioStatusInfo(int event, int lParam, int wParam, String ptr) {
                if (null == mAudioStatusCallback) return;
                if (log)
                    Log.i(TAG, "AudioStatusCallback:::opt:" + event + "   ptr:" + ptr);
                switch (event) {
                    //语音检测
                    case VCS_EVENT_TYPE.RPT_SPEECH_STATE:
                        // Empty payloads carry nothing to parse, so the event is dropped.
                        if (ptr.isEmpty()) return;
                        mAudioStatusCallback.onSpeechStatus(jsonToSpeechStatus(ptr));
                        break;
                    //音频电平
                    case VCS_EVENT_TYPE.RPT_AUDIOINF:
                        if (ptr.isEmpty()) return;
                        mAudioStatusCallback.onAudioStatus(jsonToCastAudioInfo(ptr).getAudioInfo());
                        break;
                }
            }
        });
    }

    /**
     * 设置网络较差回调接口，开发者需要根据该回调，设置丢包恢复等丢包预处理策略
     *
     * @param callback BadPerformanceCallback
     */
    public void setBadPerformanceCallback(BadPerformanceCallback callback) {
        this.badPerformanceCallback = callback;
    }

    /**
     * Called again and again by ReceiveThread; a datagram that Packet.parse cannot read yields
     * null and is skipped.
     */
    private void receiveUdp() {
        if (udpSocket != null) {
            DatagramPacket p = udpSocket.receive();
            if (p.getLength() > 0) {
                byte[] data = p.getData();
                if (null != data) {
                    Packet packet = Packet.parse(p.getData(), 0, p.getLength());
                    if (packet != null) {
                        try {
                            // InvalidProtocolBufferException is an IOException, so this catch also
                            // covers packets whose payload is not a valid message.
                            onPacket(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 连接会议。
     */
    public void open() {
        if (api == null) {
            return;
        }
        active = true;
        api.VCS_openVoiceExci(true);
        // When the engine reports a new orientation for a channel, the stream whose id equals that
        // channel's mask gets the angle and a heartbeat goes out at once; for example channel 1
        // maps to mask 2, the main stream in the multi-track layout.
        api.setVideoOrientationInfo((videoHandle, lanscale) -> {
            // videoHandle 是通道号，转换为掩码后与流 ID 比较
            Account.Builder accountBuilder = getAccount().toBuilder();
            List<Stream.Builder> list = accountBuilder.getStreamsBuilderList();
            boolean isChange = false;
            for (Stream.Builder streamBuilder : list) {
                if (streamBuilder.getId() == trackToMask(videoHandle)){
                    if (streamBuilder.getAngle() != lanscale){
                        streamBuilder.setAngle(lanscale).build();
                        isChange = true;
                    }
                    break;
                }
            }
            if (isChange){
                // 更新自身account信息,直接发送心跳
                setAccount(accountBuilder.build());
                heartbeatMsg();
            }
        });
        // Uses the room's sdkNo, which the two setRoom overloads fill in.
        roomHandle = api.VCS_CreateRoom(streamAddress, streamPort, room.getSdkNo(), session);
        try {
            if (roomHandle < 0) {
                throw new VcsException("创建流媒体句柄失败");
            }
            int ret = api.VCS_JoniRoom(roomHandle, account.getStreamId());
            if (ret < 0) {
                throw new VcsException("连接流媒体失败");
            }
            // Reapplies the stored XBitrate now that roomHandle is valid; setXBitrate before
            // open() went to handle -1.
            setXBitrate(xBitrate);
            // An empty server id means UDP signalling with both threads; otherwise MQTT delivers
            // packets and only MeetingThread is needed.
            if (meetingServerId.isEmpty()) {
                if (udpSocket == null) {
                    udpSocket = new UdpSocket();
                    udpSocket.open(RoomClient.this);
                }
                StartMeetingThread();
            } else {
                if (null == mThread) {
                    mThread = new MeetingThread(this);
                    mThread.start();
                }
            }
            // First enter request; until a successful reply sets entered, heartbeatAndInfo repeats
            // it every ten seconds.
            enterRoomMsg();
        } catch (Exception e) {
            // close() drops the activity; the failure reaches the listener as a media server
            // timeout.
            Activity activity = mActivity;
            close();
            activity.runOnUiThread(() -> {
                if (roomEvent != null) {
                    roomEvent.onEnter(Result.RESULT_VtduTimeout_VALUE);
                }
            });
        }
    }

    /**
     * 按老协议广播自身状态
     */
    private void castMessage() {
        if (!sendOldProtocol) return;
        Account mAccount = getAccount();
        CastBean castBean = new CastBean();
        castBean.setClient_id("" + mAccount.getStreamId());
        castBean.setAccount_id(mAccount.getId());
        castBean.setMic_id("" + mAccount.getStreamId());
        castBean.setUsername(mAccount.getName());
        castBean.setNickname(mAccount.getNickname());
        if (mAccount.getRole() != ConferenceRole.CR_Member) {
            RoomBean roomBean = new RoomBean();
            roomBean.setShared(getRoom().getWhiteBoard() ? 1 : 0);
            castBean.setRoom(roomBean);
        }
        if (mAccount.getAudioState() == DeviceState.DS_Active) {
            castBean.setAudio(0);
        } else if (mAccount.getAudioState() == DeviceState.DS_Closed) {
            castBean.setAudio(1);
        } else {
            castBean.setAudio(2);
        }
        if (mAccount.getVideoState() == DeviceState.DS_Active) {
            castBean.setVideo(0);
        } else if (mAccount.getVideoState() == DeviceState.DS_Closed) {
            castBean.setVideo(1);
        } else {
            castBean.setVideo(2);
        }
        castBean.setbMaster(0);
        castBean.setUiTrackValSub2(0);
        castBean.setUiTrackValMain2(0);
        if (multiTrack) {
            castBean.setUiTrackValSub1(128);
            castBean.setUiTrackValMain1(129);
        } else {
            castBean.setUiTrackValSub1(0);
            castBean.setUiTrackValMain1(128);
        }

        CastWrapperBean castWrapperBean = new CastWrapperBean();
        castWrapperBean.setData(castBean);
        castWrapperBean.setId("" + mAccount.getStreamId());
        castWrapperBean.setType(CAST_TYPE_NOTIFY);
        castWrapperBean.setCmd(CAST_CMD_UPDATE);
        sendMessage(castWrapperToJson(castWrapperBean));
    }

    /**
     * Requires an account to be set, since it rebuilds the current one.
     */
    public void setTerminalType(int type) {
        terminalType = type;
        setAccount(getAccount().toBuilder().setTerminalType(TerminalType.forNumber(terminalType)).build());
    }

    /**
     * mic_id is written from client_id, and the room block is included according to the local
     * account's role, not the bean's content; a JSONException yields "", which sendMessage still
     * passes on.
     */
    private String castWrapperToJson(CastWrapperBean castWrapperBean) {
        CastBean castBean = castWrapperBean.getData();
        JSONObject wrapperJson = new JSONObject();
        try {
            wrapperJson.put("id", castWrapperBean.getId());
            wrapperJson.put("type", castWrapperBean.getType());
            wrapperJson.put("cmd", castWrapperBean.getCmd());
            JSONObject dataJson = new JSONObject();
            dataJson.put("room_id", castBean.getRoom_id());
            dataJson.put("client_id", castBean.getClient_id());
            dataJson.put("mic_id", castBean.getClient_id());
            dataJson.put("account_id", castBean.getAccount_id());
            dataJson.put("username", castBean.getUsername());
            dataJson.put("nickname", castBean.getNickname());
            dataJson.put("room_name", castBean.getRoom_name());
            dataJson.put("avatar", castBean.getAvatar());
            dataJson.put("shared", castBean.getShared());
            dataJson.put("isNew", castBean.isNew());
            if (castBean.getVideo() != null) {
                dataJson.put("video", castBean.getVideo());
            }
            if (castBean.getAudio() != null) {
                dataJson.put("audio", castBean.getAudio());
            }
            dataJson.put("bMaster", castBean.getbMaster());
            dataJson.put("uiTrackValMain1", castBean.getUiTrackValMain1());
            dataJson.put("uiTrackValMain2", castBean.getUiTrackValMain2());
            dataJson.put("uiTrackValSub1", castBean.getUiTrackValSub1());
            dataJson.put("uiTrackValSub2", castBean.getUiTrackValSub2());
            if (account.getRole() != ConferenceRole.CR_Member) {
                JSONObject roomJson = new JSONObject();
                roomJson.put("shared", castBean.getRoom().getShared());
                dataJson.put("room", roomJson);
            }
            wrapperJson.put("data", dataJson);
            return wrapperJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The room bean is always attached so callers can read getRoom() without a null check; video
     * and audio stay null when their keys are absent, and a message with no cmd, including one
     * that failed to parse, gives null.
     */
    private CastWrapperBean jsonToCastWrapper(String json) {
        CastWrapperBean castWrapperBean = new CastWrapperBean();
        CastBean castBean = new CastBean();
        RoomBean roomBean = new RoomBean();
        castBean.setRoom(roomBean);
        castWrapperBean.setData(castBean);
        try {
            JSONObject wrapperJson = new JSONObject(json);
            castWrapperBean.setId(wrapperJson.optString("id"));
            castWrapperBean.setType(wrapperJson.optString("type"));
            castWrapperBean.setCmd(wrapperJson.optString("cmd"));
            JSONObject dataJson = wrapperJson.optJSONObject("data");
            if (dataJson != null) {
                castBean.setRoom_id(dataJson.optString("room_id"));
                castBean.setClient_id(dataJson.optString("client_id"));
                castBean.setMic_id(dataJson.optString("mic_id"));
                castBean.setAccount_id(dataJson.optString("account_id"));
                castBean.setUsername(dataJson.optString("username"));
                castBean.setNickname(dataJson.optString("nickname"));
                castBean.setRoom_name(dataJson.optString("room_name"));
                castBean.setAvatar(dataJson.optString("avatar"));
                castBean.setShared(dataJson.optInt("shared"));
                castBean.setNew(dataJson.optBoolean("isNew", false));
                JSONObject roomJson = dataJson.optJSONObject("room");
                if (roomJson != null) {
                    roomBean.setShared(roomJson.optInt("shared"));
                }
                // optString returns "" for a missing key, which separates "absent" from a real 0;
                // for example {"video":1} gives 1 while no "video" key gives null.
                castBean.setVideo(dataJson.optString("video").isEmpty() ? null : Integer.valueOf(dataJson.optInt("video")));
                castBean.setAudio(dataJson.optString("audio").isEmpty() ? null : Integer.valueOf(dataJson.optInt("audio")));
                castBean.setbMaster(dataJson.optInt("bMaster"));
                castBean.setUiTrackValMain1(dataJson.optInt("uiTrackValMain1"));
                castBean.setUiTrackValSub1(dataJson.optInt("uiTrackValSub1"));
                castBean.setUiTrackValMain2(dataJson.optInt("uiTrackValMain2"));
                castBean.setUiTrackValSub2(dataJson.optInt("uiTrackValSub2"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (castWrapperBean.getCmd().isEmpty()) {
            return null;
        }
        return castWrapperBean;
    }

    /**
     * Missing or malformed fields default to 0, and a payload without "audioInfo" gives a bean
     * whose list was never set.
     */
    private AudioInfoBean jsonToCastAudioInfo(String json) {
        AudioInfoBean audioInfoBean = new AudioInfoBean();
        ArrayList<AudioStatusBean> list = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).optJSONArray("audioInfo");
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioStatusBean statusBean = new AudioStatusBean();
                    statusBean.setStreamId(item.optInt("streamId"));
                    statusBean.setPower(item.optInt("power"));
                    statusBean.setDb(item.optInt("db"));
                    list.add(statusBean);
                }
                audioInfoBean.setAudioInfo(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return audioInfoBean;
    }

    /**
     * Status 1 means speaking; malformed JSON leaves the default and reads as not speaking.
     */
    private boolean jsonToSpeechStatus(String json) {
        AudioSpeechStatusBean speechStatusBean = new AudioSpeechStatusBean();
        try {
            speechStatusBean.setStatus(new JSONObject(json).optInt("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return speechStatusBean.getStatus() == 1;
    }

    /**
     * Each entry carries the stream's linkid plus lrl and lrd, which the downstream level
     * calculation averages.
     */
    private RecvInfoBean jsonToCastRecvInfo(String json) {
        RecvInfoBean recvInfoBean = new RecvInfoBean();
        List<RecvInfoBean.RecvBean> list = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).optJSONArray("recvinfo");
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = array.getJSONObject(i);
                    RecvInfoBean.RecvBean recvBean = new RecvInfoBean.RecvBean();
                    recvBean.setLinkid(item.optInt("linkid"));
                    recvBean.setLrl(item.optInt("lrl"));
                    recvBean.setLrd(item.optDouble("lrd"));
                    list.add(recvBean);
                }
                recvInfoBean.setRecvinfo(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recvInfoBean;
    }

    /**
     * Only the first upload entry is read; an empty array makes getJSONObject throw, which is
     * caught, so the result is null and the caller skips the report.
     */
    private UploadInfoBean.UploadBean jsonToCastUploadInfo(String json) {
        UploadInfoBean.UploadBean uploadBean = null;
        try {
            JSONArray array = new JSONObject(json).optJSONArray("uploadinfo");
            if (array != null && array.getJSONObject(0) != null) {
                JSONObject item = array.getJSONObject(0);
                uploadBean = new UploadInfoBean.UploadBean();
                uploadBean.setBuffer(item.optString("buffer"));
                uploadBean.setDelay(item.optInt("delay"));
                uploadBean.setOverflow(item.optInt("overflow"));
                uploadBean.setSpeed(item.optString("speed"));
                uploadBean.setStatus(item.optInt("status"));
                uploadBean.setLoss_c(item.optString("loss_c"));
                uploadBean.setLoss_r(item.optString("loss_r"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uploadBean;
    }

    /**
     * Stops screen recording and the camera before leaving and cleaning up the room, then nulls
     * api so every guarded method becomes a no-op.
     */
    private void releaseApi() {
        if (api != null) {
            api.releaseScreenRecord();
            api.VCS_CloseCamera();
            api.VCS_ExitRoom(roomHandle);
            api.VCS_Cleanup();
            api = null;
        }
        destroyFaceBeautyEnv();
    }

    String ctrlSendTopic;
    String ctrlRecvTopic;

    /**
     * 发送消息。
     */
    private void sendPck(Packet packet) {
        if (meetingServerId.isEmpty()) {
            if (udpSocket != null) {
                udpSocket.send(packet, iNetMeetingAddress, meetingPort);
            }
        } else {
            MessageManager.getInstance().publishMessage(packet.toBytesArray(), ctrlSendTopic, null);
            if (packet.getCommand() == Command.CMD_Room_Heartbeat || packet.getCommand() == Command.CMD_Room_Enter) {
                heartBeatErrorCount++;
                checkHeartBeatError();
            }
        }
    }

    /**
     * 关闭会议。
     */
    public void close() {
        exitRoomMsg();
        active = false;
        if (isBusyRecording()) {
            stopScreenRecording();
        }
        releaseApi();
        if (!meetingServerId.isEmpty()) {
            MessageManager.getInstance().unSubscribeTopic(ctrlRecvTopic);
            MessageManager.getInstance().setCtrlInfo("", "");
            MessageManager.getInstance().setCtrlCallback(null);
            MessageManager.getInstance().setMqttConnectStatusCallback(null);
            meetingServerId = "";
        }
        roomHandle = -1;
        if (null != udpSocket) {
            udpSocket.close();
            udpSocket = null;
        }
        mActivity = null;
        cameraPreview = null;
        cameraSurfaceView = null;
        cameraTextureView = null;
    }

    /**
     * 用户自己加入会议信令，新协议
     */
    private void enterRoomMsg() {
        RoomServer.EnterRoomRequest.Builder builder = RoomServer.EnterRoomRequest.newBuilder();
        builder.setAccount(getAccount());
        builder.setRoom(getRoom());
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_Enter, builder.build().toByteArray()));
    }

    /**
     * 用户自己退出会议信令
     */
    private void exitRoomMsg() {
        Account mAccount = getAccount();
        if (mAccount == null) return;
        Room mRoom = getRoom();
        if (mRoom == null) return;
        RoomServer.ExitRoomRequest.Builder builder = RoomServer.ExitRoomRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setRoomId(mRoom.getId());
        builder.setToken(getSession());
        Packet packet = new Packet(Command.CMD_Room_Exit, builder.build().toByteArray());
        back(false);
        sendPck(packet);
    }

    /**
     * 按老协议通知退出或结束
     *
     * @param end 是否为结束会议
     */
    private void back(boolean end) {
        if (!sendOldProtocol) return;
        Account mAccount = getAccount();
        CastBean castBean = new CastBean();
        castBean.setAccount_id(mAccount.getId());
        castBean.setClient_id("" + mAccount.getStreamId());
        castBean.setMic_id("" + mAccount.getStreamId());

        CastWrapperBean castWrapperBean = new CastWrapperBean();
        castWrapperBean.setData(castBean);
        castWrapperBean.setId("" + mAccount.getStreamId());
        castWrapperBean.setType(CAST_TYPE_NOTIFY);
        if (end) {
            castWrapperBean.setCmd(CAST_CMD_END);
        } else {
            castWrapperBean.setCmd(CAST_CMD_QUIT);
        }
        sendMessage(castWrapperToJson(castWrapperBean));
    }

    /**
     * 发送心跳信令，同时按老协议广播自身状态。
     */
    private void heartbeatMsg() {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.HeartbeatRequest.Builder builder = RoomServer.HeartbeatRequest.newBuilder();
        builder.setAccount(mAccount);
        builder.setRoomId(mRoom.getId());
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_Heartbeat, builder.build().toByteArray()));
        castMessage();
    }

    /**
     * 举手 action 放下后(STD_None) 主持人，可以把嘉宾，放到不可发言，如果是自己放下要再恢复后，才能操作
     *
     * @param handUp action
     */
    public void handUp(HandUpStatus handUp) {
        Account mAccount = getAccount();
        setAccount(mAccount.toBuilder().setHus(handUp).build());
        heartbeatMsg();
    }

    /**
     * 处理举手信令 主持人对参会者进行举手操作，决策用户是否可以发言
     *
     * @param accountId 用户账号ID
     * @param handUp    举手操作
     * @param allow     用户操作是否允许。
     */
    public void hostHandleHandUp(String accountId, HandUpStatus handUp, boolean allow) {
        RoomServer.HandUpRequest.Builder builder = RoomServer.HandUpRequest.newBuilder();
        builder.setAccountId(getAccount().getId());
        builder.setTargetId(accountId);
        builder.setHus(handUp);
        builder.setResult(allow ? 0 : 1);
        builder.setRoomId(room.getId());
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_HandUp, builder.build().toByteArray()));
    }

    /**
     * 设置会议室禁音与禁视频状态
     *
     * @param videoState  会议室视频状态
     * @param audioState  会议室音频状态
     */
    public void hostRoomCtrl(DeviceState videoState, DeviceState audioState) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.SetRoomStateRequest.Builder builder = RoomServer.SetRoomStateRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        if (videoState != null) {
            builder.setVideoState(videoState);
        }
        if (audioState != null) {
            builder.setAudioState(audioState);
        }
        sendPck(new Packet(Command.CMD_Room_SetRoomState, builder.build().toByteArray()));
    }

    /**
     * 设置成员禁音与禁视频状态
     *
     * @param targetIds   目标用户 ID
     * @param videoState  目标用户视频状态
     * @param audioState  目标用户音频状态
     */
    public void hostMemberCtrl(List<String> targetIds, DeviceState videoState, DeviceState audioState) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        if (targetIds == null) return;
        RoomServer.SetMemberStateRequest.Builder builder = RoomServer.SetMemberStateRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        builder.addAllTargetids(targetIds);
        if (videoState != null) {
            builder.setVideoState(videoState);
        }
        if (audioState != null) {
            builder.setAudioState(audioState);
        }
        sendPck(new Packet(Command.CMD_Room_SetMemberState, builder.build().toByteArray()));
    }

    /**
     * 设置成员名称
     *
     * @param targetId       目标用户 ID
     * @param targetNickname 目标用户名称
     */
    public void setMemberNickname(String targetId, String targetNickname) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.SetMemberNameHostRequest.Builder builder = RoomServer.SetMemberNameHostRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        builder.setTargetId(targetId);
        builder.setTargetNickname(targetNickname);
        sendPck(new Packet(Command.CMD_Room_SetMemberNameHost, builder.build().toByteArray()));
    }

    /**
     * 房间主持人对嘉宾进行禁音或者禁视频控制。
     *
     * @param targetId    被禁控的用户账号ID。
     * @param videoState  设置视频状态。
     * @param audioState  设置音频状态。
     */
    @Deprecated
    public void hostCtrl(String targetId, DeviceState videoState, DeviceState audioState) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.HostCtrlRequest.Builder builder = RoomServer.HostCtrlRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        if (targetId != null) {
            builder.setTargetId(targetId);
        }
        if (videoState != null) {
            builder.setVideoState(videoState);
        }
        if (audioState != null) {
            builder.setAudioState(audioState);
        }

        int streamId = 0;
        for (Map.Entry<Integer, Account> entry : accountList.entrySet()) {
            if (entry.getValue().getId().equals(targetId)) {
                streamId =  entry.getKey();
                break;
            }
        }
        if (audioState != null || videoState != null){
            muteMember(targetId, streamId, audioState, videoState,false);
        }
        sendPck(new Packet(Command.CMD_Room_HostCtrl, builder.build().toByteArray()));
    }

    /**
     * 禁音/ 禁视频
     */
    private void muteMember(String accountId, int streamId, DeviceState audioState, DeviceState videoState, boolean addOrEdit) {
        if (!sendOldProtocol) return;
        CastBean castBean = new CastBean();
        castBean.setAccount_id(accountId);
        castBean.setClient_id("" + streamId);
        castBean.setMic_id("" + streamId);
        if (audioState != null) castBean.setAudio(audioState.getNumber());
        if (videoState != null) castBean.setVideo(videoState.getNumber());

        CastWrapperBean castWrapperBean = new CastWrapperBean();
        castWrapperBean.setData(castBean);
        castWrapperBean.setId("" + getAccount().getStreamId());
        castWrapperBean.setType(CAST_TYPE_NOTIFY);
        castWrapperBean.setCmd(CAST_CMD_ENABLE);
        sendMessage(castWrapperToJson(castWrapperBean));
    }

    /**
     * 房间主持人对嘉宾进行踢出会议操作。
     *
     * @param targetId 被踢出的用户的账号ID。
     */
    public void hostKickOut(String targetId) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.HostKickoutRequest.Builder builder = RoomServer.HostKickoutRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        builder.setTargetId(targetId);
        kickOut(targetId);
        sendPck(new Packet(Command.CMD_Room_HostKickout, builder.build().toByteArray()));
    }

    /**
     * Client and mic ids stay unset when the target is not in accountList, and the wrapper id here
     * is the account id, not the stream id the other broadcasts use.
     */
    private void kickOut(String targetId) {
        if (!sendOldProtocol) return;
        CastBean castBean = new CastBean();
        castBean.setAccount_id(targetId);

        for (Map.Entry<Integer, Account> entry : accountList.entrySet()) {
            if (entry.getValue().getId().equals(targetId)) {
                castBean.setClient_id("" + entry.getKey());
                castBean.setMic_id("" + entry.getKey());
                break;
            }
        }

        CastWrapperBean castWrapperBean = new CastWrapperBean();
        castWrapperBean.setData(castBean);
        castWrapperBean.setId(getAccount().getId());
        castWrapperBean.setType(CAST_TYPE_NOTIFY);
        castWrapperBean.setCmd(CAST_CMD_KICK);
        sendMessage(castWrapperToJson(castWrapperBean));
    }

    /**
     * 流变更，
     * 利用此消息可以通知其他用户开始输入、录制、录屏等操作
     *
     * @param operation 变更标记
     * @param stream    流信息
     * @return true
     */
    public boolean sendStreamChangedNotify(Operation operation, Stream stream) {
        Account.Builder accountBuilder = getAccount().toBuilder();
        Room mRoom = getRoom();
        if (operation == Operation.Operation_Add) {
            boolean isUpdate = false;
            for (int i = 0; i < accountBuilder.getStreamsList().size(); i++) {
                if (accountBuilder.getStreamsList().get(i).getId() == stream.getId()) {
                    accountBuilder.setStreams(i, stream);
                    isUpdate = true;
                    break;
                }
            }
            if (!isUpdate) {
                accountBuilder.addStreams(stream);
            }
        } else if (operation == Operation.Operation_Update) {
            for (int i = 0; i < accountBuilder.getStreamsList().size(); i++) {
                if (accountBuilder.getStreamsList().get(i).getId() == stream.getId()) {
                    accountBuilder.setStreams(i, stream);
                    break;
                }
            }
        } else if (operation == Operation.Operation_Remove) {
            for (int i = 0; i < accountBuilder.getStreamsList().size(); i++) {
                if (accountBuilder.getStreamsList().get(i).getId() == stream.getId()) {
                    accountBuilder.removeStreams(i);
                    break;
                }
            }
        }
        setAccount(accountBuilder.build());


        RoomServer.StreamChangedRequest.Builder builder = RoomServer.StreamChangedRequest.newBuilder();
        builder.setAccountId(accountBuilder.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        builder.setOperation(operation);
        builder.setStream(stream);
        sendPck(new Packet(Command.CMD_Room_StreamChanged, builder.build().toByteArray()));
        return true;
    }

    /**
     * 发送房间内透传消息
     *
     * @param targetId    用户的账号ID。
     * @param value       透传的值。
     */
    public void sendCustomMsg(String targetId, String value) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.PassthroughRequest.Builder builder = RoomServer.PassthroughRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setRoomId(mRoom.getId());
        builder.setMessage(value);
        if (targetId != null) {
            builder.setTargetId(targetId);
        }
        sendPck(new Packet(Command.CMD_Room_Passthrough, builder.build().toByteArray()));
    }

    /**
     * 发送文本聊天消息消息
     *
     * @param targetId 用户的账号ID。
     * @param value    透传的值。
     */
    public void sendChatMsg(String targetId, String value) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.ChatRequest.Builder builder = RoomServer.ChatRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setAccountName(mAccount.getNickname());
        builder.setAccountPortrait(mAccount.getPortrait());
        builder.setToken(session);
        builder.setType(MessageType.MT_Text);
        builder.setRoomId(mRoom.getId());
        builder.setMessage(value);
        if (targetId != null) {
            builder.setTargetId(targetId);
        }
        sendPck(new Packet(Command.CMD_Room_Chat, builder.build().toByteArray()));
    }

    /***
     * 发送聊天文本图片消息，这里穿的时图片URL
     * @param targetId 用户账户ID，不填默认为全员消息
     * @param value 这里穿的时图片地址URL
     */
    public void sendChatImg(String targetId, String value) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.ChatRequest.Builder builder = RoomServer.ChatRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setAccountName(mAccount.getNickname());
        builder.setAccountPortrait(mAccount.getPortrait());
        builder.setToken(session);
        builder.setType(MessageType.MT_Picture);
        builder.setRoomId(mRoom.getId());
        builder.setMessage(value);
        if (targetId != null) {
            builder.setTargetId(targetId);
        }
        sendPck(new Packet(Command.CMD_Room_Chat, builder.build().toByteArray()));
    }

    /**
     * 通知开始分享桌面/共享屏幕
     *
     * @param type   分享类型
     * @param picUrl 图片URL
     */
    public void startToShare(SharingType type, String picUrl) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.StartToShareRequest.Builder builder = RoomServer.StartToShareRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setRoomId(mRoom.getId());
        builder.setToken(session);
        builder.setSharingType(type);
        if (picUrl != null) {
            builder.setSharingPicUrl(picUrl);
        }
        sendPck(new Packet(Command.CMD_Room_StartToShare, builder.build().toByteArray()));
    }

    /***
     * 通知开始分享桌面/共享屏幕
     * @param type 分享类型
     * @param picUrl 图片URL
     * @param relativePicUtl 图片相对URL
     */
    public void startToShare(SharingType type, String picUrl, String relativePicUtl) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.StartToShareRequest.Builder builder = RoomServer.StartToShareRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setRoomId(mRoom.getId());
        builder.setToken(session);
        builder.setSharingType(type);
        if (picUrl != null) {
            builder.setSharingPicUrl(picUrl);
        }
        if (relativePicUtl != null) {
            builder.setSharingRelativePicUrl(relativePicUtl);
        }
        sendPck(new Packet(Command.CMD_Room_StartToShare, builder.build().toByteArray()));
    }

    /**
     * The flag is stored locally and the request is sent whatever the outcome.
     */
    public void enableWatermark(boolean enabled) {
        enableWatermark = enabled;
        RoomServer.SetWaterMark.Builder builder = RoomServer.SetWaterMark.newBuilder();
        builder.setAccountId(getAccount().getId());
        builder.setRoomId(getRoom().getId());
        builder.setToken(session);
        builder.setWatermark(enabled);
        sendPck(new Packet(Command.CMD_Room_SetWaterMark, builder.build().toByteArray()));
    }
    
    /**
     * 通知开始录屏
     */
    public void startToShare() {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.StartToShareRequest.Builder builder = RoomServer.StartToShareRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setRoomId(mRoom.getId());
        builder.setToken(session);
        builder.setSharingType(SharingType.ST_Desktop);
        builder.setSharingStreamId("4");
        setMCUTrack(4);
        sendPck(new Packet(Command.CMD_Room_StartToShare, builder.build().toByteArray()));
    }

    /**
     * 通知结束录屏
     */
    public void stopToShare() {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.StopSharingRequest.Builder builder = RoomServer.StopSharingRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setRoomId(mRoom.getId());
        builder.setToken(session);
        if (multiTrack) {
            setMCUTrack(2);
        } else {
            setMCUTrack(1);
        }
        sendPck(new Packet(Command.CMD_Room_StopSharing, builder.build().toByteArray()));
    }

    /**
     * 主持人打开白板功能
     *
     * @param isOpen 是否打开白板
     */
    @Deprecated
    public void hostSetWhiteboard(boolean isOpen) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        setRoom(mRoom.toBuilder().setWhiteBoard(isOpen).build());
        castMessage();
        RoomServer.HostWhiteBoardRequest.Builder builder = RoomServer.HostWhiteBoardRequest.newBuilder();
        builder.setAccountId(mAccount.getId());
        builder.setToken(getSession());
        builder.setRoomId(mRoom.getId());
        builder.setIsOpen(isOpen);
        sendPck(new Packet(Command.CMD_Room_HostWhiteBoard, builder.build().toByteArray()));
    }

    /**
     * 房间由原主持人向他人移交
     *
     * @param accountId 被移交的用户的账号ID。
     */
    public void changeHost(String accountId) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.SetRoomMoveHostRequest.Builder builder = RoomServer.SetRoomMoveHostRequest.newBuilder();
        builder.setRoomId(mRoom.getId());
        builder.setSourceId(mAccount.getId());
        builder.setTargetId(accountId);
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_SetRoomMoveHost, builder.build().toByteArray()));
    }

    /**
     * 设置联席主持人
     *
     * @param targetId 联席主持人的账号ID。
     * @param state    是否设为联席主持人。
     */
    public void setUnionHost(String targetId, boolean state) {
        Account mAccount = getAccount();
        Room mRoom = getRoom();
        RoomServer.SetRoomUnionHostRequest.Builder builder = RoomServer.SetRoomUnionHostRequest.newBuilder();
        builder.setRoomId(mRoom.getId());
        builder.setSourceId(mAccount.getId());
        builder.setTargetId(targetId);
        builder.setState(state);
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_SetRoomUnionHost, builder.build().toByteArray()));
    }

    /**
     * 设置主持人接管
     *
     * @param relieveAstate 是否接管状态
     */
    public void setRoomRelieveState(RelieveAstate relieveAstate) {
        Room mRoom = getRoom();
        RoomServer.SetRoomRelieveAstateRequest.Builder builder = RoomServer.SetRoomRelieveAstateRequest.newBuilder();
        builder.setRoomId(mRoom.getId());
        builder.setAccountId(getAccount().getId());
        builder.setRelieveAstate(relieveAstate);
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_SetRelieveAstate, builder.build().toByteArray()));
    }

    /**
     * 重连SDK后 向服务器查询一次自己的状态
     */
    public void setReconnect() {
        RoomServer.GetRoomAccountStatusRequest.Builder builder = RoomServer.GetRoomAccountStatusRequest.newBuilder();
        builder.setRoomId(getRoom().getId());
        builder.setAccountId(getAccount().getId());
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_GetAccountStatus, builder.build().toByteArray()));
    }

    /**
     * 主持人回收
     * @param targetId 被移交的用户的账号ID。
     */
    public void recycleHost(String targetId) {
        Room mRoom = getRoom();
        RoomServer.SetRoomRecoveryHostRequest.Builder builder = RoomServer.SetRoomRecoveryHostRequest.newBuilder();
        builder.setRoomId(mRoom.getId());
        builder.setAccountId(getAccount().getId());
        if (targetId != null)
            builder.setTargetId(targetId);
        builder.setToken(getSession());
        sendPck(new Packet(Command.CMD_Room_SetRoomRecoveryHost, builder.build().toByteArray()));
    }

    /**
     * 网速状态回调，开发者可以利用自定义接口，自行展示网络状态，还可以进行网络中断后的重连，
     *
     * @param downstreamLevel 下行网络等级回调
     */
    public void setDownstreamLevelEvent(DownstreamLevelImpl downstreamLevel) {
        this.downstreamLevel = downstreamLevel;
    }


    /**
     * 根据参数（默认为 5 次）去告诉上层下行网络状态，上层用接口为 void onDownstreamLevel(int level);
     *
     * @param second 回调间隔
     */
    public void setDownStreamCallbackGap(int second) {
        downStreamCallbackGap = second;
    }

    public void setScreenEnStatusInfo(MyScreenStatus  myScreenStatus){
        this.myScreenStatus = myScreenStatus;
    }

    /**
     * 订阅发送事件
     *
     * @param opt   事件类型
     * @param lParam 事件参数
     * @param wParam 事件相关的流编号
     * @param ptr    事件数据
     */
    @Override
    public void VCS_RoomeVent_Callback(final int opt, final int lParam, final int wParam, final String ptr) {
        if (log)
            Log.i(TAG, "RoomeVent:::event:" + opt + "   lParam:" + lParam + "   wParam:" + wParam + "   ptr:" + ptr);
        CastWrapperBean castWrapperBean;
        switch (opt) {
            case VCS_EVENT_TYPE.VCS_XBITRATE: // 上行
                mActivity.runOnUiThread(() -> {
                    if (roomEvent != null) {
                        roomEvent.onXBitrate(lParam, wParam);
                        // Any lParam other than 1000 is stored as the account's upLevel, which the
                        // next heartbeat reports; nothing happens when no listener is set.
                        if (lParam != 1000) {
                            Account.Builder builder = getAccount().toBuilder();
                            setAccount(builder.setUpLevel(lParam).build());
                        }
                    }
                });
                break;
            case VCS_EVENT_TYPE.ANYLIVE_EVENT_RCV_NETREPT: { // 收流状态
                // The payload is '|'-separated with the status first; a non-numeric first field is
                // printed and the report dropped.
                String[] values = ptr.split("\\|");
                try {
                    int stat = Integer.parseInt(values[0]);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roomEvent != null) {
                                roomEvent.onRecvStatus(stat, wParam);
                            }
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            case VCS_EVENT_TYPE.VCS_EVENT_PROBE_INFO: // 测速结果
                mActivity.runOnUiThread(() -> {
                    if (roomEvent != null) {
                        roomEvent.onTestSpeed(ptr);
                    }
                    if (mProbeInfoListener != null) {
                        mProbeInfoListener.info(ptr);
                    }
                });
                break;
            case 11: // 性能不足
                // Called on the engine's callback thread, not posted to the UI thread.
                BadPerformanceCallback badFunction = this.badPerformanceCallback;
                if (badFunction != null) {
                    badFunction.onBadPerformance();
                }
                break;
            case VCS_EVENT_TYPE.VCS_CONNECT_EVENT:
                switch (lParam) {
                    // After connecting, the no-pick-audio flag and an all-members audio+video
                    // picker are set straight on the engine, then each remembered member is picked
                    // again and its last track mask replayed.
                    case 2309://连接流媒体成功
                        api.VCS_No_Pick_Audio(noPickAudio);
                        api.VCS_set_picker(StreamPicker.PICKER_AUDIO_VIDEO.ordinal(), 0);
                        if (log)
                            Log.i(TAG, "setPicker:::sdkNo:" + 0 + "   streamPicker:" + StreamPicker.PICKER_AUDIO_VIDEO);
                        for (Integer id : pickList){
                            pickMember(id, true);
                            if (memberTrackMap.get(id, -1) != -1) {
                                setStreamTrackAsync(id, memberTrackMap.get(id));
                            }
                        }
                        break;
                    // After a reconnect the send flags are rebuilt from the account (0 sends, 1
                    // stops); while recording, video sending stays on so the screen stream
                    // continues, but the camera preview and capture are stopped.
                    case 2307://断联之后重新连流媒体
                        Account mAccont = getAccount();
                        if (mAccont != null) {
                            if (mAccont.getAudioState() == DeviceState.DS_Active) {
                                api.VCS_EnableSendAudio(roomHandle, mAccont.getStreamId(), 0);
                            } else {
                                api.VCS_EnableSendAudio(roomHandle, mAccont.getStreamId(), 1);
                            }
                            if (mAccont.getVideoState() == DeviceState.DS_Active) {
                                api.VCS_EnableSendVideo(roomHandle, mAccont.getStreamId(), 0);
                            } else {
                                //前一次是否开启录屏，录屏不需要关，关闭摄像头
                                if (isBusyRecording()) {
                                    api.VCS_EnableSendVideo(roomHandle, mAccont.getStreamId(), 0);
                                } else {
                                    api.VCS_EnableSendVideo(roomHandle, mAccont.getStreamId(), 1);
                                }
                                stopCameraPreview();
                                stopCapture();
                            }
                        }
                        api.VCS_No_Pick_Audio(noPickAudio);
                        api.VCS_set_picker(StreamPicker.PICKER_AUDIO_VIDEO.ordinal(), 0);
                        if (log)
                            Log.i(TAG, "setPicker:::sdkNo:" + 0 + "   streamPicker:" + StreamPicker.PICKER_AUDIO_VIDEO);
                        for (Integer id : pickList){
                            pickMember(id, true);
                            if (memberTrackMap.get(id, -1) != -1){
                                setStreamTrackAsync(id, memberTrackMap.get(id));
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case VCS_EVENT_TYPE.VCS_MESSAGE: {
                // Legacy JSON messages; null means no command, and messages marked isNew are
                // skipped.
                castWrapperBean = jsonToCastWrapper(ptr);
                if (castWrapperBean == null) return;
                if (castWrapperBean.getData().isNew()) return;
                int sdkNo = 0;
                // The sender's stream id is found by account id only when client_id is empty;
                // otherwise client_id and then mic_id are parsed, and mic_id wins when both parse,
                // for example client_id "12" and mic_id "15" give 15.
                if (castWrapperBean.getData().getClient_id().isEmpty()) {
                    for (Map.Entry<Integer, Account> entry : accountList.entrySet()) {
                        if (entry.getValue().getId().equals(castWrapperBean.getData().getAccount_id())){
                            sdkNo = entry.getKey();
                            break;
                        }
                    }
                }
                if (sdkNo == 0) {
                    if (!castWrapperBean.getData().getClient_id().isEmpty()) {
                        try {
                            sdkNo = Integer.parseInt(castWrapperBean.getData().getClient_id());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!castWrapperBean.getData().getMic_id().isEmpty()) {
                        try {
                            sdkNo = Integer.parseInt(castWrapperBean.getData().getMic_id());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                String accountId = castWrapperBean.getData().getAccount_id();
                String accountName = castWrapperBean.getData().getNickname();
                switch (castWrapperBean.getCmd()) {
                    case CAST_CMD_UPDATE:
                        // Device codes map as 0 active, 1 closed and anything else disabled.
                        Account.Builder builder = Account.newBuilder();
                        builder.setId(accountId);
                        builder.setStreamId(sdkNo);
                        builder.setNickname(accountName);

                        if (castWrapperBean.getData().getVideo() == 0) {
                            builder.setVideoState(DeviceState.DS_Active);
                        } else if (castWrapperBean.getData().getVideo() == 1) {
                            builder.setVideoState(DeviceState.DS_Closed);
                        } else {
                            builder.setVideoState(DeviceState.DS_Disabled);
                        }

                        if (castWrapperBean.getData().getAudio() == 0) {
                            builder.setAudioState(DeviceState.DS_Active);
                        } else if (castWrapperBean.getData().getAudio() == 1) {
                            builder.setAudioState(DeviceState.DS_Closed);
                        } else {
                            builder.setAudioState(DeviceState.DS_Disabled);
                        }

                        if (castWrapperBean.getData().getbMaster() != null) {
                            // add returns true only the first time a stream id is seen, so the
                            // courseware stream-added notice below fires once per member; the
                            // track values 128, 130, 129 and 131 select stream ids 1, 4, 2 and 8.
                            boolean isAdd = mainClassRoomMap.add(sdkNo);
                            if (castWrapperBean.getData().getUiTrackValMain1() == 128) {
                                Stream.Builder streamBuilder = Stream.newBuilder();
                                streamBuilder.setId(1);
                                streamBuilder.setName("通道一主流");
                                streamBuilder.setType(StreamType.Stream_Main);
                                builder.addStreams(streamBuilder);
                            }

                            if (castWrapperBean.getData().getUiTrackValSub1() == 130) {
                                Stream.Builder streamBuilder = Stream.newBuilder();
                                streamBuilder.setId(4);
                                streamBuilder.setName("通道一辅流");
                                streamBuilder.setType(StreamType.Stream_Sub);
                                builder.addStreams(streamBuilder);
                            }

                            if (castWrapperBean.getData().getUiTrackValMain2() == 129) {
                                Stream.Builder streamBuilder = Stream.newBuilder();
                                streamBuilder.setId(2);
                                streamBuilder.setName("通道二主流");
                                streamBuilder.setChannelType(ChannelType.CT_Courseware);
                                streamBuilder.setType(StreamType.Stream_Main);
                                builder.addStreams(streamBuilder);

                                if (isAdd) {
                                    RoomServer.StreamNotify.Builder streamNotifyBuilder = RoomServer.StreamNotify.newBuilder();
                                    streamNotifyBuilder.setAccountId(accountId);
                                    streamNotifyBuilder.setSdkNo("" + sdkNo);
                                    streamNotifyBuilder.setOperation(Operation.Operation_Add);
                                    streamNotifyBuilder.setStream(streamBuilder.build());
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (roomEvent != null) {
                                                roomEvent.onNotifyStreamChanged(streamNotifyBuilder.build());
                                            }
                                        }
                                    });
                                }
                            }


                            if (castWrapperBean.getData().getUiTrackValSub2() == 131) {
                                Stream.Builder streamBuilder = Stream.newBuilder();
                                streamBuilder.setId(8);
                                streamBuilder.setName("通道二辅流");
                                streamBuilder.setChannelType(ChannelType.CT_Courseware);
                                streamBuilder.setType(StreamType.Stream_Sub);
                                builder.addStreams(streamBuilder);
                            }
                        }
                        // A new non-zero member is stored, has its remembered audio choice
                        // reapplied and is announced as entering; a known member gets an account
                        // notice, and a new member with id 0 is ignored.
                        if (!accountList.containsKey(sdkNo)) {
                            if (sdkNo != 0) {
                                accountList.put(sdkNo, builder.build());
                                MediaStatusBean bean = mediaStatusBeans.get(sdkNo);
                                if (bean != null) {
                                    if (!bean.isAudio()) {
                                        enableRecvAudio(sdkNo, false);
                                    } else {
                                        enableRecvAudio(sdkNo, !isMute);
                                    }
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventOnNotifyEnter(builder.build());
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    eventOnNotifyAccount(builder.build());
                                }
                            });
                        }

                        // 保持兼容
                        if (sdkNo == this.sdkNo) {
                            isEarlyVersion = true;
                            Room.Builder roomBuilder = Room.newBuilder();
                            roomBuilder.setId(getRoom().getId());
                            roomBuilder.setSdkNo(getRoom().getSdkNo());
                            roomBuilder.setState(getRoom().getState());
                            roomBuilder.setType(getRoom().getType());
                            if (castWrapperBean.getData().getRoom() != null && castWrapperBean.getData().getRoom().getShared() == 1) {
                                roomBuilder.setWhiteBoard(true);
                            } else {
                                roomBuilder.setWhiteBoard(false);
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (roomEvent != null) {
                                        roomEvent.onNotifyRoom(roomBuilder.build());
                                    }
                                }
                            });
                        }
                        break;
                    case CAST_CMD_QUIT:
                        break;
                    case CAST_CMD_END:
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (roomEvent != null) {
                                    roomEvent.onNotifyEnd(getRoom().getId());
                                }
                            }
                        });
                        break;
                    // Only a kick naming this client's account id or stream id reaches the
                    // listener; kicks aimed at others are ignored.
                    case CAST_CMD_KICK:
                        if (roomEvent == null) return;
                        if (accountId.equals(getAccount().getId())) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    roomEvent.onNotifyKickOut(accountId);
                                }
                            });
                            return;
                        }
                        if (sdkNo == getAccount().getStreamId()){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    roomEvent.onNotifyKickOut(accountId);
                                }
                            });
                            return;
                        }
                        if (sdkNo == getAccount().getStreamId()){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    roomEvent.onNotifyKickOut(accountId);
                                }
                            });
                        }
                        break;
                    case CAST_CMD_ENABLE:
                        // With no account id the target is found by stream id; our own stream
                        // updates the local account and raises a my-account notice, another stream
                        // raises an account notice, and id 0 is ignored.
                        if (accountId.isEmpty()) {
                            if (sdkNo == 0) return;
                            if (sdkNo == getAccount().getStreamId()) {
                                Account.Builder builderNew = getAccount().toBuilder();
                                if (castWrapperBean.getData().getAudio() != null) {
                                    if (castWrapperBean.getData().getAudio() == 0) {
                                        builderNew.setAudioState(DeviceState.DS_Active);
                                    } else if (castWrapperBean.getData().getAudio() == 1) {
                                        builderNew.setAudioState(DeviceState.DS_Closed);
                                    } else {
                                        builderNew.setAudioState(DeviceState.DS_Disabled);
                                    }
                                }

                                if (castWrapperBean.getData().getVideo() != null) {
                                    if (castWrapperBean.getData().getVideo() == 0) {
                                        builderNew.setVideoState(DeviceState.DS_Active);
                                    } else if (castWrapperBean.getData().getVideo() == 1) {
                                        builderNew.setVideoState(DeviceState.DS_Closed);
                                    } else {
                                        builderNew.setVideoState(DeviceState.DS_Disabled);
                                    }
                                }

                                setAccount(builderNew.build());

                                RoomServer.MyAccountNotify.Builder myAccountNotify = RoomServer.MyAccountNotify.newBuilder();
                                myAccountNotify.setAccount(getAccount());
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (roomEvent != null) {
                                            roomEvent.onNotifyMyAccount(myAccountNotify.build());
                                        }
                                    }
                                });
                            } else {
                                Account.Builder memberBuilder = Account.newBuilder();
                                memberBuilder.setId(accountId);
                                memberBuilder.setStreamId(sdkNo);
                                memberBuilder.setNickname(accountName);

                                if (castWrapperBean.getData().getAudio() != null) {
                                    if (castWrapperBean.getData().getAudio() == 0) {
                                        memberBuilder.setAudioState(DeviceState.DS_Active);
                                    } else if (castWrapperBean.getData().getAudio() == 1) {
                                        memberBuilder.setAudioState(DeviceState.DS_Closed);
                                    } else {
                                        memberBuilder.setAudioState(DeviceState.DS_Disabled);
                                    }
                                }

                                if (castWrapperBean.getData().getVideo() != null) {
                                    if (castWrapperBean.getData().getVideo() == 0) {
                                        memberBuilder.setVideoState(DeviceState.DS_Active);
                                    } else if (castWrapperBean.getData().getVideo() == 1) {
                                        memberBuilder.setVideoState(DeviceState.DS_Closed);
                                    } else {
                                        memberBuilder.setVideoState(DeviceState.DS_Disabled);
                                    }
                                }

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventOnNotifyAccount(memberBuilder.build());
                                    }
                                });
                            }
                            return;
                        }

                        // With an account id the target is matched by id; absent audio or video
                        // fields leave our own state unchanged, and other members get only the
                        // fields present.
                        if (accountId.equals(getAccount().getId())) {
                            Account.Builder builderNew = getAccount().toBuilder();
                            if (castWrapperBean.getData().getAudio() != null) {
                                if (castWrapperBean.getData().getAudio() == 0) {
                                    builderNew.setAudioState(DeviceState.DS_Active);
                                } else if (castWrapperBean.getData().getAudio() == 1) {
                                    builderNew.setAudioState(DeviceState.DS_Closed);
                                } else {
                                    builderNew.setAudioState(DeviceState.DS_Disabled);
                                }
                            }

                            if (castWrapperBean.getData().getVideo() != null) {
                                if (castWrapperBean.getData().getVideo() == 0) {
                                    builderNew.setVideoState(DeviceState.DS_Active);
                                } else if (castWrapperBean.getData().getVideo() == 1) {
                                    builderNew.setVideoState(DeviceState.DS_Closed);
                                } else {
                                    builderNew.setVideoState(DeviceState.DS_Disabled);
                                }
                            }

                            setAccount(builderNew.build());

                            RoomServer.MyAccountNotify.Builder myAccountNotify = RoomServer.MyAccountNotify.newBuilder();
                            myAccountNotify.setAccount(getAccount());
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (roomEvent != null) {
                                        roomEvent.onNotifyMyAccount(myAccountNotify.build());
                                    }
                                }
                            });
                        } else {
                            Account.Builder memberBuilder = Account.newBuilder();
                            memberBuilder.setId(accountId);
                            memberBuilder.setStreamId(sdkNo);
                            memberBuilder.setNickname(accountName);

                            if (castWrapperBean.getData().getAudio() != null) {
                                if (castWrapperBean.getData().getAudio() == 0) {
                                    memberBuilder.setAudioState(DeviceState.DS_Active);
                                } else if (castWrapperBean.getData().getAudio() == 1) {
                                    memberBuilder.setAudioState(DeviceState.DS_Closed);
                                } else {
                                    memberBuilder.setAudioState(DeviceState.DS_Disabled);
                                }
                            }

                            if (castWrapperBean.getData().getVideo() != null) {
                                if (castWrapperBean.getData().getVideo() == 0) {
                                    memberBuilder.setVideoState(DeviceState.DS_Active);
                                } else if (castWrapperBean.getData().getVideo() == 1) {
                                    memberBuilder.setVideoState(DeviceState.DS_Closed);
                                } else {
                                    memberBuilder.setVideoState(DeviceState.DS_Disabled);
                                }
                            }

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    eventOnNotifyAccount(memberBuilder.build());
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case VCS_EVENT_TYPE.VCS_USER_JOIN_IN: { // 成员流加入
                // Creates a status entry if none exists and replays a remembered track mask once
                // per join. With noPickAudio 1 only members already in pickList are picked;
                // otherwise the remembered or global mute and video settings are applied.
                if (!mediaStatusBeans.containsKey(wParam)) {
                    mediaStatusBeans.put(wParam, new MediaStatusBean());
                }
                if (memberTrackMap.get(wParam, -1) != -1 && memberPushInitMap.get(wParam, -1) == -1) {
                    memberPushInitMap.put(wParam, 1);
                    setStreamTrackAsync(wParam, memberTrackMap.get(wParam));
                }
                if (noPickAudio == 1) {
                    if (pickList.contains(wParam)) {
                        enableRecv(wParam, true, true);
                    }
                } else if (accountList.containsKey(wParam)) {
                    MediaStatusBean bean = mediaStatusBeans.get(wParam);
                    if (bean != null) {
                        if (!bean.isAudio()) {
                            enableRecvAudio(wParam, false);
                        } else {
                            enableRecvAudio(wParam, !isMute);
                        }
                        if (!bean.isVideo()) {
                            enableRecvVideo(wParam, false);
                        } else {
                            enableRecvVideo(wParam, !isCloseVideo);
                        }
                    } else {
                        enableRecvAudio(wParam, !isMute);
                        enableRecvVideo(wParam, !isCloseVideo);
                    }
                } else {
                    enableRecvAudio(wParam, !isMute);
                    enableRecvVideo(wParam, !isCloseVideo);
                }
                break;
            }
            case VCS_EVENT_TYPE.VCS_USER_EVENT_OUT: // 成员流离开
                // The remembered track mask is kept so a rejoining member gets it replayed.
                mediaStatusBeans.remove(wParam);
                memberPushInitMap.delete(wParam);
                break;
            case VCS_EVENT_TYPE.VCS_STATIST_SEND: {
                UploadInfoBean.UploadBean mUploadBean = jsonToCastUploadInfo(ptr);
                // A report without an upload entry carries nothing to score.
                if (mUploadBean == null) break;
                // The check uses the account's previous delay before it is overwritten below:
                // after exactly ten bad reports, a report with non-negative delay following a
                // negative one resends enter at once and restarts the heartbeat timer.
                if (statusErrorCount == 10 && getAccount().getDelay() < 0 && mUploadBean.getDelay() >= 0) {
                    sec = 0;
                    enterRoomMsg();
                }

                if (log)
                    Log.i(TAG, "onSendInfo:   loss_c:" + mUploadBean.getLoss_c() + "   loss_r:" + mUploadBean.getLoss_r());
                Account account = getAccount();
                // Packet loss is stored as a whole percentage, for example loss_r "0.034" becomes
                // 3; Float.parseFloat expects loss_r to be numeric text.
                int networkLevel = calculateUtil.calcNetLevel(mUploadBean);
                account = account.toBuilder()
                            .setNetLevel(networkLevel)
                            .setUpLost((int) (Float.parseFloat(mUploadBean.getLoss_r())*100))
                            .setUpRate(mUploadBean.getSubSpeed())
                            .setDelay(mUploadBean.getDelay())
                            .build();
                setAccount(account);
                // A report is bad when its status is -1 or -2 or its delay is not positive; the
                // modulo raises the timeout again at 120, 180 and so on while the streak lasts.
                if (mUploadBean.getStatus() == -2
                        || mUploadBean.getStatus() == -1
                        || mUploadBean.getDelay() <= 0) {
                    statusErrorCount++;
                    if (statusErrorCount%connectErrorTime == 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (roomEvent != null) {
                                    roomEvent.onEnter(Result.RESULT_VtduTimeout_VALUE);
                                }
                            }
                        });
                    }
                }else {
                    statusErrorCount = 0;
                }
                // The SEI angle is only refreshed when the rotation changes; the front camera maps
                // 0, 90, 180 and 270 to 270, 0, 90 and 180, and the back camera to 90, 0, 270 and
                // 180.
                int rotation = getDeviceRotation();
                if (angle != rotation) {
                    if (api != null) {
                        if (isFront) {
                            switch (rotation) {
                                case 0:
                                    api.VCS_Update_SEI(270);
                                    break;
                                case 90:
                                    api.VCS_Update_SEI(0);
                                    break;
                                case 180:
                                    api.VCS_Update_SEI(90);
                                    break;
                                case 270:
                                    api.VCS_Update_SEI(180);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (rotation) {
                                case 0:
                                    api.VCS_Update_SEI(90);
                                    break;
                                case 90:
                                    api.VCS_Update_SEI(0);
                                    break;
                                case 180:
                                    api.VCS_Update_SEI(270);
                                    break;
                                case 270:
                                    api.VCS_Update_SEI(180);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    angle = rotation;
                }
                mActivity.runOnUiThread(() -> {
                    if (roomEvent != null) {
                        roomEvent.onSendInfo(ptr);
                    }
                });
                break;
            }
            case VCS_EVENT_TYPE.VCS_STATIST_RECV: // 下行
                // All counting happens on the UI thread; a level is only computed every
                // downStreamCallbackGap reports.
                mActivity.runOnUiThread(() -> {
                    if (roomEvent == null) return;
                    recvReportCount++;
                    // Example: with a gap of 3000 the third report makes 3000 >= 3000, so every
                    // third report is forwarded.
                    if (recvReportCount * 1000 >= recvCallbackGap) {
                        roomEvent.onRecvInfo(ptr);
                        recvReportCount = 0;
                    }
                    downStreamReportCount++;
                    if (downStreamReportCount >= downStreamCallbackGap){
                        downStreamReportCount = 0;
                        List<RecvInfoBean.RecvBean> recvList = jsonToCastRecvInfo(ptr).getRecvinfo();
                        float lrd = 0.0f;
                        StringBuilder builder = new StringBuilder();
                        for (RecvInfoBean.RecvBean recvBean : recvList){
                            lrd+=recvBean.getLrd();
                            builder.append("\n  sdkNo:");
                            builder.append(recvBean.getLinkid());
                            builder.append("   lrl:");
                            builder.append(recvBean.getLrl());
                            builder.append("    lrd:");
                            builder.append(recvBean.getLrd());
                        }
                        if (log)
                            Log.i(TAG, "onRecvInfo:" + builder.toString());
                        // The average lrd over all streams is turned into a level; with no streams
                        // the level is 0 and 0 is reported as the average.
                        int level;
                        if (recvList.isEmpty()) {
                            if (downstreamLevel != null) {
                                downstreamLevel.onAverageLrd(0);
                            }
                            level = 0;
                        } else {
                            level = calculateUtil.cal(lrd / recvList.size());
                            if (downstreamLevel != null) {
                                downstreamLevel.onAverageLrd(lrd / recvList.size());
                            }
                        }
                        // The listener hears only about a changed level, and UNDEFINED is never
                        // reported.
                        if (level != downNetLevel && level != DownstreamLevelImpl.UNDEFINED) {
                            downNetLevel = level;
                            if (downstreamLevel != null) {
                                downstreamLevel.onDownstreamLevel(downNetLevel);
                                if (log)
                                    Log.e(TAG, "onDownstreamLevel:" + downNetLevel);
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    BadPerformanceCallback badPerformanceCallback;

    /**
     * Set once a legacy update about our own stream arrives; it makes onPacket skip protobuf room
     * notices.
     */
    private boolean isEarlyVersion = false;//兼容早期SDK

    public void setProbeInfoListener(ProbeInfoImpl listener) {
        mProbeInfoListener = listener;
    }

    public void setNoPickAudio(boolean noPickAudio) {
        this.noPickAudio = noPickAudio ? 1 : 0;
    }

    /**
     * Computed in double and cast: track 0 gives 1, 1 gives 2, 2 gives 4, 3 gives 8.
     */
    public int trackToMask(int track) {
        return (int)Math.pow(2, track);
    }
    /**
     * 解压后的数据
     */
    @Override
    public void VCS_ClientFrame_Callback(byte[] y, byte[] u, byte[] v, int width, int height, int dataType, int clientid, int videoHandle, int type) {
        if (roomEvent == null) return;
        videoHandle = trackToMask(videoHandle);
        roomEvent.onFrame(y, u, v, width, height, dataType, clientid, videoHandle, type);
        if (!shareAccountSdkNo.isEmpty() && shareAccountSdkNo.equals("" + clientid)) {
            benchmarkFPS();
        }
    }

    /**
     * Sharing fps measured by benchmarkFPS and reset to 0 when the room reports no sharing.
     */
    private double shareFps = 0;

    private int mCurrentFrameCnt = 0;
    private int mMaxFrameCnt = 10;
    private Long mLastSampleTimeStamp = 0L;

    //获取 分享的 fps 与预览的分开
    public double getRecvSharingFps() {
        return shareFps;
    }

    /**
     * Every tenth frame the rate is 1e9 * 10 / nanoseconds since the last sample, for example 10
     * frames in 500 ms give 20 fps; the first sample runs from a timestamp of 0 and so reads near
     * zero.
     */
    private void benchmarkFPS() {
        mCurrentFrameCnt++;
        if (mCurrentFrameCnt == mMaxFrameCnt) {
            mCurrentFrameCnt = 0;
            shareFps = 1e9 * mMaxFrameCnt / (System.nanoTime() - mLastSampleTimeStamp);
            mLastSampleTimeStamp = System.nanoTime();
        }
    }

    /**
     * 探测接口设置
     *
     * @param upSpeed   上行速度
     * @param downSpeed 下行速度
     * @param second    探测时长
     * @param mSdkNo    sdkNo
     */
    public void setProbe(int upSpeed, int downSpeed, int second, int mSdkNo) {
        if (api != null) {
            api.VCS_Probe(upSpeed, downSpeed, second, mSdkNo);
        }
    }

    /**
     * @param sample type 0：单音轨  1：双音轨
     *               非必要接口，一般默认单音轨
     */
    public void setAudioEncodeType(int sample) {
        if (api != null) {
            api.VCS_setAudioEncodeType(sample);
        }
    }

    /**
     * 设置调试日志路径
     *
     * @param path 日志文件路径
     */
    public void setDebugLog(String path) {
        if (api != null) {
            api.VCS_setDebugLog(path);
        }
    }

    /**
     * Saves frames into the app's external files directory; nothing happens when that directory is
     * unavailable or the engine is released.
     */
    public void saveDebugStream(){
        File externalFilesDir = mActivity.getExternalFilesDir(null);
        if (externalFilesDir != null){
            if (api != null){
                api.VCS_setSaveFrameForTest(1,externalFilesDir.getAbsolutePath());
            }
        }
    }

    /**
     * 打开或关闭扬声器
     */
    public void setSpeakerOn(boolean enable) {
        if (api != null) {
            api.VCS_setSpeakerOn(enable);
        }
    }

    /**
     * 发送或禁止本地视频
     *
     * @param newState 视频状态
     */
    public boolean enableSendVideo(DeviceState newState) {
        if (api == null) return false;
        Account mAccont = getAccount();
        boolean ret = true;
        boolean bOpenCmd = newState == DeviceState.DS_Active;//0：开启，1：关闭
        if (bOpenCmd) {// 开启时立即打开摄像头并预览
            if (cameraPreview != null) {
                if (cameraTextureView != null) {
                    openCamera(cameraTextureView,cameraPreview);
                } else if (cameraSurfaceView != null) {
                    openCamera(cameraSurfaceView,cameraPreview);
                }else {
                    openCamera(null,cameraPreview);
                }
            }else {
                if (cameraTextureView != null) {
                    openCamera(cameraTextureView);
                } else if (cameraSurfaceView != null) {
                    openCamera(cameraSurfaceView);
                }else {
                    openCamera(null);
                }
            }
        } else {
            stopCameraPreview();
            stopCapture();
            closeCamera();
        }
        if (newState == DeviceState.DS_Active) {
            if (api.VCS_EnableSendVideo(roomHandle, mAccont.getStreamId(), bOpenCmd ? 0 : 1) < 0) ret = false;
        } else {
            if (isBusyRecording()){
                if (api.VCS_EnableSendVideo(roomHandle, mAccont.getStreamId(), 0) < 0) ret = false;
            }else {
                if (api.VCS_EnableSendVideo(roomHandle, mAccont.getStreamId(), 1) < 0) ret = false;
            }
        }

        setAccount(mAccont.toBuilder().setVideoState(newState).build());
        if (ret) {
            sec = 0;
            heartbeatMsg();
        }
        return ret;
    }

    /**
     * 发送或禁止本地音频
     *
     * @param newState 音频状态
     */
    public boolean enableSendAudio(DeviceState newState) {
        if (api == null) return false;
        Account mAccont = getAccount();
        boolean ret = true;
        boolean bOpenCmd = newState == DeviceState.DS_Active;//0：开启，1：关闭
        if (api.VCS_EnableSendAudio(roomHandle, mAccont.getStreamId(), bOpenCmd ? 0 : 1) < 0) ret = false;
        setAccount(mAccont.toBuilder().setAudioState(newState).build());
        if (ret) {
            sec = 0;
            heartbeatMsg();
        }
        return ret;
    }

    /**
     * 拉对应用户的视频流
     *
     * @param streamId // 0 表示所有，外部如果没有设置默认不禁视频
     */
    public void enableRecvVideo(int streamId, boolean enable) {
        if (api == null) return;
        if (streamId == getAccount().getStreamId()) return;
        if (streamId == 0){
            for (Map.Entry<Integer, Account> entry : accountList.entrySet()){
                MediaStatusBean bean = mediaStatusBeans.get(entry.getKey());
                if (bean != null){
                    if (enable){
                        if (bean.isAudio()) {
                            setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO_VIDEO);
                        }else {
                            setPicker(entry.getKey(), StreamPicker.PICKER_VIDEO);
                        }
                    }else {
                        if (bean.isAudio()) {
                            setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO);
                        }else {
                            setPicker(entry.getKey(), StreamPicker.PICKER_CLOSE);
                        }
                    }
                }else {
                    if (enable) {
                        setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO_VIDEO);
                    }else {
                        setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO);
                    }
                }
            }
            isCloseVideo = !enable;
        }else {
            if (mediaStatusBeans.containsKey(streamId)){ // 如果包含
                MediaStatusBean bean = mediaStatusBeans.get(streamId);
                if (bean !=null){
                    if (enable){
                        if (bean.isAudio()) {
                            setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
                        }else {
                            setPicker(streamId, StreamPicker.PICKER_VIDEO);
                        }
                    }else {
                        if (bean.isAudio()) {
                            setPicker(streamId, StreamPicker.PICKER_AUDIO);
                        }else {
                            setPicker(streamId, StreamPicker.PICKER_CLOSE);
                        }
                    }
                }
            }else { // 如果不包含
                if (enable){
                    setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
                }else {
                    setPicker(streamId, StreamPicker.PICKER_AUDIO);
                }
            }
        }
    }

    /**
     * 拉对应用户的音频流
     *
     * @param streamId // 0 表示所有 外部如果没有设置默认不禁音频
     */
    public void enableRecvAudio(int streamId, boolean enable) {
        if (api == null) return;
        if (streamId == getAccount().getStreamId()) return;
        if (streamId == 0){
            isMute = !enable;
            for (Map.Entry<Integer, Account> entry : accountList.entrySet()){
                MediaStatusBean bean = mediaStatusBeans.get(entry.getKey());
                if (bean != null){
                    if (enable){
                        if (bean.isVideo()) {
                            setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO_VIDEO);
                        }else {
                            setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO);
                        }
                    }else {
                        if (bean.isVideo()) {
                            setPicker(entry.getKey(), StreamPicker.PICKER_VIDEO);
                        }else {
                            setPicker(entry.getKey(), StreamPicker.PICKER_CLOSE);
                        }
                    }
                }else {
                    if (enable) {
                        setPicker(entry.getKey(), StreamPicker.PICKER_AUDIO_VIDEO);
                    }else {
                        setPicker(entry.getKey(), StreamPicker.PICKER_VIDEO);
                    }
                }
            }
        }else {
            if (mediaStatusBeans.containsKey(streamId)){ // 如果包含
                MediaStatusBean bean = mediaStatusBeans.get(streamId);
                if (bean !=null){
                    if (enable){
                        if (bean.isVideo()) {
                            setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
                        }else {
                            setPicker(streamId, StreamPicker.PICKER_AUDIO);
                        }
                    }else {
                        if (bean.isVideo()) {
                            setPicker(streamId, StreamPicker.PICKER_VIDEO);
                        }else {
                            setPicker(streamId, StreamPicker.PICKER_CLOSE);
                        }
                    }
                }
            }else { // 如果不包含
                if (enable){
                    setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
                }else {
                    setPicker(streamId, StreamPicker.PICKER_VIDEO);
                }
            }
        }
    }

    /**
     * 只订阅指定成员的音视频；传入自己的 sdkNo 时恢复订阅全部成员
     * @param sdkNo 成员的 sdkNo
     */
    public void cleanPicker(int sdkNo){
        // Does nothing unless noPickAudio is 1.
        if (noPickAudio == 1) {
            if (sdkNo == getAccount().getStreamId()) {
                setPicker(0, StreamPicker.PICKER_AUDIO_VIDEO);
            } else {
                setPicker(sdkNo, StreamPicker.PICKER_WITHOUT_ACC);
            }
        }
    }

    /**
     * 拉该用户音视频流
     *
     * @param video 是否拉视频
     * @param audio 是否拉音频
     */
    public void enableRecv(int streamId, boolean video, boolean audio) {
        if (!video && !audio) {
            setPicker(streamId, StreamPicker.PICKER_CLOSE);
            memberTrackMap.delete(streamId);
        }
        // 音视频全拉
        if (video && audio) {
            if (audioMode) {
                if (shareAccountSdkNo.equals("" + streamId)) {
                    setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
                } else {
                    setPicker(streamId, StreamPicker.PICKER_AUDIO);
                }
            } else {
                setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
            }
        }
        if (!video && audio) {
            setPicker(streamId, StreamPicker.PICKER_AUDIO);
        }

        if (video && !audio) {
            setPicker(streamId, StreamPicker.PICKER_VIDEO);
        }
    }

    /**
     * Like enableRecv with both media on or off, except that closing keeps the remembered track
     * mask.
     */
    public void pickMember(int streamId, boolean pick) {
        if (pick) {
            if (audioMode) {
                if (shareAccountSdkNo.equals("" + streamId)) {
                    setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
                } else {
                    setPicker(streamId, StreamPicker.PICKER_AUDIO);
                }
            } else {
                setPicker(streamId, StreamPicker.PICKER_AUDIO_VIDEO);
            }
        } else {
            setPicker(streamId, StreamPicker.PICKER_CLOSE);
        }
    }

    /**
     * 丢包修复应用有服务器控制丢包等级，操作端可以不用操作
     *
     * @param plc 丢包修复等级
     */
    public void setPlc(int plc) {
        api.VCS_SetRoomPlc(roomHandle, plc);
    }

    /**
     * 设置服务器控制码率的 XBitrate 参数，默认为 5
     */
    private int xBitrate = 5;

    /**
     * Needs a live engine; before open() the value goes to handle -1, and open() sends the stored
     * value again.
     */
    public void setXBitrate(int bitrate) {
        xBitrate = bitrate;
        api.VCS_SetRoomXBitrate(roomHandle, bitrate);
    }

    /**
     * 设置播放器音量
     *
     * @param volume 音量百分比
     */
    public void setVolumePlayer(int volume) {
        // The percentage is turned into engine gain by getVolue first.
        api.VCS_setVolumePlayer(getVolue(volume));
    }

    public void setMinEncoderSoft(boolean isSoft) {
        api.VCS_MinEncoderSoft(isSoft);
    }

    public void setFPSPrintDebug(boolean isPrint) {
        api.VCS_FPSPrintDebug(isPrint);
    }

    /**
     * 直接设置 fps 此接口使用中途出现问题设置无效
     *
     * @param fps fps
     */
    public void setFps(int fps) {
        resolutionFps = fps;
        api.setCameraFPS(fps);
    }

    /**
     * 开启或关闭 XDelay
     *
     * @param enable 是否开启
     */
    public void enableXDelay(boolean enable) {
        api.VCS_SetRoomXdelay(enable);
    }

    /**
     * 设置语音采样率，单位 Hz
     */
    public void setAudioSampleRate(int SampleRate) {
        api.VCS_setAudioSamplerate(SampleRate);
    }

    /**
     * @param channel 设置音频通道，默认是单通 1
     */
    public void setAudioChannels(int channel) {
        api.VCS_setAudioChannels(channel);
    }

    /**
     * 设置视频大小 必须于初始化时调用
     *
     * @param w     宽
     * @param h     高
     * @param fps   帧率
     * @param kbits 码率
     */
    public void setVideoOutput(int w, int h, int fps, int kbits) {
        if (w % 2 != 0 || h % 2 != 0) {
            throw new ArithmeticException("width和height必须是偶数");
        }
        videoW = w;
        videoH = h;
        bitRate = kbits;
        this.fps = fps;
        api.VCS_CreateVideoOutput(w, h, fps, kbits * 1024, 1);
    }

    /**
     * @param h     Stream height
     * @param kbits Streaming
     * @param fps   Streaming fps
     *              In scenarios where audio is received, a number of thumbnails are recorded.
     */
    public void setMinVideoOutput(int h, int kbits, int fps) {
        // Odd heights throw before any field changes; kbits is multiplied by 1024 as in
        // setVideoOutput.
        if (h % 2 != 0) {
            throw new ArithmeticException("height必须是偶数");
        }
        smallVideoH = h;
        smallBitRate = kbits;
        smallFps = fps;
        api.VCS_setMinStreamInfo(h, kbits * 1024, fps);
    }

    /**
     * 设备支持时使用硬件解码
     */
    public void useHwDecoder(boolean isUse) {
        // Ignored unless the engine reports hardware support as 1.
        if (api.VCS_getHWSupport() == 1) {
            api.VCS_setUseHwDecoder(isUse);//never change this param after open preview
        }
    }

    /**
     * 获取当前使用的解码器
     */
    public int getCurrentDecoder() {
        return api.VCS_getCurrentDecoder(); //0： 硬编 1：软编
    }


    public void setSoftEncoderLevel(int washLevel) {
        if (api != null) {
            api.VCS_setSoftEncoderLevel(washLevel);
        }
    }

    /**
     * 设置强制使用软编
     */
    public void useSoftEncoder(boolean isUse) {
        if (api != null) {
            api.VCS_UserSoftEncoder(isUse);
        }
    }


    /**
     * 发送消息。
     *
     * @param message 要发送的消息体内容。
     */
    private void sendMessage(String message) {
        if (null == api) return;
        api.VCS_SendMessage(sdkNo, getAccount().getStreamId(), message);
    }


    /**
     * 设置音频输出码率
     */
    public void setAudioOutput(int kBitRate) {
        api.VCS_CreateAudioOutput(kBitRate);
    }

    /**
     * Set the default label and change the call IDs of a video channel.
     */
    public void setDefaultLabel(int label) {
        if (null == api) return;
        api.VCS_setDefaultLable(label);
    }

    /**
     * Changes only the local account, which reaches the server with the next enter or heartbeat.
     */
    public void setDefaultSendSelfVideo(boolean enabled) {
        Account mAccount = getAccount();
        if (mAccount != null) {
            setAccount(mAccount.toBuilder().setVideoState(enabled?DeviceState.DS_Active:DeviceState.DS_Closed).build());
        }
    }

    public void setDefaultSendSelfAudio(boolean enabled) {
        Account mAccount = getAccount();
        if (mAccount != null) {
            setAccount(mAccount.toBuilder().setAudioState(enabled?DeviceState.DS_Active:DeviceState.DS_Closed).build());
        }
    }

    /**
     * Automatic cropping
     *
     * @param center_inside 是否居中裁剪
     */
    public void setCenterInside(boolean center_inside) {
        api.VCS_Use_Center_Inside(center_inside);
    }

    public void setAudioCurrentModeCallback(IAudioModeListener iAudioModeListener) {
        if (api != null) {
            api.setAudioCurrentModeCallback(iAudioModeListener);
        }
    }

    public void setAudioPriority(boolean isPriorityAudio, int streamId) {
    }

    public void switchRouter(int mode) {
        if (api != null) {
            api.SwitchRouter(mode);
        }
    }

    /**
     * The local flag only changes when an engine exists.
     */
    public void enableExternalFrame(boolean enable) {
        if (api != null) {
            isEnableExternalFrame = enable;
            api.VCS_ExternalFrame(enable);
        }
    }
    private boolean isEnableExternalFrame = false;
    /**
     * Last SEI angle sent per track, so the engine is only told again when the angle changes; -1
     * marks a track not yet labelled.
     */
    private SparseIntArray externalTrackAngle = new SparseIntArray();
    public void setSEILabelForTrack(int track, int angle) {
        if (api != null) {
            externalTrackAngle.put(track,angle);
            api.VCS_Set_Sei_Lable_For_Track(track, angle);
        }
    }
    /**
     * The frame is pushed first, then the track is labelled when it has no angle yet or the angle
     * differs from the stored one.
     */
    public void pushEncodeFrame(long stamp, int track, byte[] data, int angle) {
        if (api != null) {
            api.VCS_Push_Encode_Frame(stamp, track, data);
            int value = externalTrackAngle.get(track, -1);
            if (value == -1) {  // 查找错误 说明之前没有设置 角度
                externalTrackAngle.put(track,angle);
                api.VCS_Set_Sei_Lable_For_Track(track, angle);
            } else if (value != angle) {
                externalTrackAngle.put(track,angle);
                api.VCS_Set_Sei_Lable_For_Track(track, angle);
            }
        }
    }

    /**
     * 更新自己的 stream 信息，已存在相同 id 的流则替换
     * @param stream 需要更新 streamInfo
     */

    public void addStreamInfo(Stream stream) {
        Account.Builder streamsBuilder = getAccount().toBuilder();
        boolean isUpdate = false;
        for (int i = 0; i < streamsBuilder.getStreamsList().size(); i++) {
            if (streamsBuilder.getStreamsList().get(i).getId() == stream.getId()){
                streamsBuilder.setStreams(i, stream);
                isUpdate = true;
                break;
            }
        }
        if (!isUpdate){
            streamsBuilder.addStreams(stream);
        }
        setAccount(streamsBuilder.build());
        heartbeatMsg();
    }

    /**
     * Appends every value without checking for ids already present.
     */
    public void addStreamsInfo(Iterable<? extends Stream> values) {
        Account.Builder streamsBuilder = getAccount().toBuilder();
        streamsBuilder.addAllStreams(values);
        setAccount(streamsBuilder.build());
        heartbeatMsg();
    }

    /**
     * Removes only the first stream with that id; when none matches it returns false and sends
     * nothing.
     */
    public boolean removeStreamInfo(int streamId) {
        Account.Builder streamsBuilder = getAccount().toBuilder();
        for (int i = 0; i < streamsBuilder.getStreamsList().size(); i++) {
            if (streamsBuilder.getStreamsList().get(i).getId() == streamId) {
                streamsBuilder.removeStreams(i);
                setAccount(streamsBuilder.build());
                heartbeatMsg();
                return true;
            }
        }
        return false;
    }

    public void clearStreamInfo() {
        Account.Builder streamsBuilder = getAccount().toBuilder();
        streamsBuilder.clearStreams();
        setAccount(streamsBuilder.build());
        heartbeatMsg();
    }

    public void pushCameraHighFrame(long stamp, byte[] data, int angle) {
        if (api != null) {
            // The high-quality camera stream uses track 1 in the multi-track layout and track 0 in
            // the single-track one.
            int track = multiTrack ? 1 : 0;
            api.VCS_Push_Encode_Frame(stamp, track, data);
            int value = externalTrackAngle.get(track, -1);
            if (value == -1) {  // 查找错误 说明之前没有设置 角度
                externalTrackAngle.put(track,angle);
                api.VCS_Set_Sei_Lable_For_Track(track, angle);
            } else if (value != angle) {
                externalTrackAngle.put(track,angle);
                api.VCS_Set_Sei_Lable_For_Track(track, angle);
            }
        }
    }

    public void pushCameraLowFrame(long stamp, byte[] data, int angle) {
        if (api != null) {
            // The low stream always uses track 0 and the screen recording uses track 2, each with
            // its own stored angle.
            api.VCS_Push_Encode_Frame(stamp, 0, data);
            int value = externalTrackAngle.get(0, -1);
            if (value == -1) {  // 查找错误 说明之前没有设置 角度
                externalTrackAngle.put(0,angle);
                api.VCS_Set_Sei_Lable_For_Track(0, angle);
            } else if (value != angle) {
                externalTrackAngle.put(0,angle);
                api.VCS_Set_Sei_Lable_For_Track(0, angle);
            }
        }
    }

    public void pushRecordFrame(long stamp, byte[] data, int angle) {
        if (api != null) {
            api.VCS_Push_Encode_Frame(stamp, 2, data);
            int value = externalTrackAngle.get(2, -1);
            if (value == -1) {  // 查找错误 说明之前没有设置 角度
                externalTrackAngle.put(2,angle);
                api.VCS_Set_Sei_Lable_For_Track(2, angle);
            } else if (value != angle) {
                externalTrackAngle.put(2,angle);
                api.VCS_Set_Sei_Lable_For_Track(2, angle);
            }
        }
    }

    /**
     * Counts the AVC encoders the device lists and returns true for two known weak setups: exactly
     * two encoders with both named ones present, or exactly one with the named one; the prefix
     * text does not change the result.
     */
    private boolean isLowEncoder() {
        if (null == mActivity) return false;
        UiModeManager uiModeManager = (UiModeManager) mActivity.getSystemService(Context.UI_MODE_SERVICE);
        StringBuilder supportEncoderBuilder = new StringBuilder();
        int numCodecs = MediaCodecList.getCodecCount();
        int nencode = 0;
        MediaCodecInfo codecInfo;
        if (uiModeManager != null) {
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                supportEncoderBuilder.append("TV Device support encoder::[ ");
            } else {
                supportEncoderBuilder.append("Device support ");
                supportEncoderBuilder.append("video/avc");
                supportEncoderBuilder.append(" encoder:");
            }
        }
        for (int i = 0; i < numCodecs; i++) {
            codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase("video/avc")) {
                    nencode++;
                    supportEncoderBuilder.append("\n");
                    supportEncoderBuilder.append(nencode);
                    supportEncoderBuilder.append(". ");
                    String name = codecInfo.getName();
                    supportEncoderBuilder.append(name);
                }
            }
        }
        if (nencode == 2 && supportEncoderBuilder.toString().contains("OMX.IMG.TOPAZ.VIDEO.Encoder")
                && supportEncoderBuilder.toString().contains("OMX.google.h264.encoder")) {
            return true;
        }
        if (nencode == 1 && supportEncoderBuilder.toString().contains("OMX.MTK.VIDEO.ENCODER.AVC")) {
            return true;
        }
        return false;
    }

    /**
     * 是否双流推送，编码能力不足的设备会强制使用单流
     */
    private boolean multiTrack = true;

    /**
     * A weak encoder forces single-track whatever is asked. The matching stream descriptors are
     * appended to the account and the default MCU track is set to the main stream id; it needs an
     * account already set, and the new streams reach the server with the next enter or heartbeat.
     */
    public boolean useMultiStream(boolean use) {
        boolean isLowEncoder = isLowEncoder();
        if (isLowEncoder) {
            multiTrack = false;
        } else {
            multiTrack = use;
        }
        api.VCS_Use_MultiStream(multiTrack);

        Account.Builder builder = getAccount().toBuilder();
        if (multiTrack) {
            Stream.Builder streamSub = Stream.newBuilder();
            streamSub.setId(1);
            streamSub.setChannel(1);
            streamSub.setFps(smallFps);
            streamSub.setBitrate(smallBitRate);
            streamSub.setName("小码流");
            streamSub.setType(StreamType.Stream_Sub);

            Stream.Builder streamMain = Stream.newBuilder();
            streamMain.setId(2);
            streamMain.setChannel(1);
            streamMain.setBitrate(bitRate);
            streamMain.setFps(fps);
            streamMain.setWidth(videoW);
            streamMain.setHeight(videoH);
            streamMain.setName("大码流");
            streamMain.setType(StreamType.Stream_Main);

            builder.addStreams(streamSub);
            builder.addStreams(streamMain);
            setMCUTrack(2);
        } else {
            Stream.Builder streamMain = Stream.newBuilder();
            streamMain.setId(1);
            streamMain.setChannel(1);
            streamMain.setBitrate(bitRate);
            streamMain.setFps(fps);
            streamMain.setWidth(videoW);
            streamMain.setHeight(videoH);
            streamMain.setName("大码流");
            streamMain.setType(StreamType.Stream_Main);

            builder.addStreams(streamMain);
            setMCUTrack(1);
        }
        setAccount(builder.build());
        return multiTrack;
    }

    public void closeHighStream(boolean close) {
        api.VCS_Close_High_Stream(close);
    }

    /**
     * 设置需要切换的 MCU 通道
     *
     * @param track 流掩码，与 Stream 的 id 对应
     */
    public void setMCUTrack(int track) {
        if (null == api) return;
        api.VCS_MCUDefaultTrack(track);
    }

    /**
     * Set a user to transmit the video stream or/and audio stream
     * sdk_no User stream ID , 0 will setting everyone
     *
     * @param flag 订阅类型
     */
    private void setPicker(int sdk_no, StreamPicker flag) {
        if (null == api) return;
        if (sdk_no == getAccount().getStreamId()) return;
        if (log)
            Log.i(TAG, "setPicker:::sdkNo:" + sdk_no + "   streamPicker:" + flag + "   audioMode:" + audioMode);
        // Focus mode: the engine picker is set with a special flag, pickList is reduced to this
        // single member, and every other known member is recorded as video off and audio on.
        if (flag == StreamPicker.PICKER_WITHOUT_ACC) {
            api.VCS_set_picker(0x2000, sdk_no);
            pickList.clear();
            pickList.add(sdk_no);
            for (Map.Entry<Integer, Account> userEntry : accountList.entrySet()){
                MediaStatusBean bean = mediaStatusBeans.get(userEntry.getKey());
                if (sdk_no != userEntry.getKey()) { // 取消其他人收流

                    if (bean == null) {
                        continue;
                    }
                    bean.setVideo(false);
                    bean.setAudio(true);
                }
            }
        } else {
            if (sdk_no == 0) {
                api.VCS_set_picker(flag.ordinal(), sdk_no);
            } else {
                // In audio mode a non-sharer's audio+video request is sent as audio only, but the
                // status recorded below is still the requested one.
                if (audioMode) {
                    if (shareAccountSdkNo.equals("" + sdk_no)) {
                        api.VCS_set_picker(flag.ordinal(), sdk_no);
                    } else {
                        if (flag == StreamPicker.PICKER_AUDIO_VIDEO) {
                            api.VCS_set_picker(StreamPicker.PICKER_AUDIO.ordinal(), sdk_no);
                        }else {
                            api.VCS_set_picker(flag.ordinal(), sdk_no);
                        }
                    }
                } else {
                    api.VCS_set_picker(flag.ordinal(), sdk_no);
                }
            }
            if (flag == StreamPicker.PICKER_AUDIO_VIDEO){
                mediaStatusBeans.put(sdk_no, new MediaStatusBean(true, true));
            }else if (flag == StreamPicker.PICKER_CLOSE){
                mediaStatusBeans.put(sdk_no, new MediaStatusBean(false, false));
            }else if (flag == StreamPicker.PICKER_AUDIO){
                mediaStatusBeans.put(sdk_no, new MediaStatusBean(true, false));
            }else if (flag == StreamPicker.PICKER_VIDEO) {
                mediaStatusBeans.put(sdk_no, new MediaStatusBean(false, true));
            }

            // 设置音视频订阅
            if (sdk_no == 0){
                if (noPickAudio == 1 && flag == StreamPicker.PICKER_AUDIO_VIDEO)
                    pickList.clear();
            }else {
                if (flag == StreamPicker.PICKER_AUDIO_VIDEO)
                    pickList.add(sdk_no);
                else if (flag == StreamPicker.PICKER_CLOSE)
                    pickList.remove(sdk_no);
                else if (flag == StreamPicker.PICKER_AUDIO) {
                    pickList.add(sdk_no);
                }else if (flag == StreamPicker.PICKER_VIDEO) {
                    pickList.add(sdk_no);
                }
            }
        }
    }

    /**
     * 设置过滤
     */
    private void setFilter(int sdk_no, StreamFilter flag) {
        // The flag's ordinal is passed on as the engine's filter value.
        api.VCS_set_filter(flag.ordinal(), sdk_no);
    }

    /**
     * 设置重复 upload
     *
     * @param userList UploadUserBean
     */
    public void setDuplicateUploadConfig(List<UploadUserBean> userList) {
        api.VCS_setDuplteUploadConfif(userList);
    }

    /**
     * 设置是否使用线程
     */
    public void setUseThread(boolean useThread) {
        api.VCS_setUseThread(useThread);
    }

    /**
     * 设置 upload 的通道
     *
     * @param mask  流掩码
     * @param track 通道
     */
    public void setTrackUpload(int mask, int track) {
        api.VCS_set_track_upload(mask, track);
    }

    /**
     * 支持多路码流跟踪能力,可设置x码率
     *
     * @param track   track
     * @param bitrate bitrate
     */
    public void setXBitrate(int track, int bitrate) {
        api.VCS_setXbitate(track, bitrate);
    }

    public void setCameraFocus(Point point) {
        api.VCS_setCameraFocus(point);
    }


    /**
     * Set by the openCamera overloads, reused when enableSendVideo reopens the camera, and cleared
     * by close().
     */
    private CameraPreview cameraPreview;
    private VcsPlayerGlSurfaceView cameraSurfaceView;
    private VcsPlayerGlTextureView cameraTextureView;

    /**
     * Refreshes the rotation whenever the camera reports its real preview size.
     */
    @Override
    public void OnrealSize(int mWidth, int mHeight, int cameraId) {
        if (api != null) {
            angle = getDeviceRotation();
        }
    }

    @Override
    public void onFrame(byte[] data, int width, int height, long time, int type) {
        if (null != cameraTextureView) {
            cameraTextureView.update(width, height, type);
            cameraTextureView.update(data, type);
            cameraTextureView.setLANDSCAPE(angle);
            cameraTextureView.setCameraId(isFront ? 1 : 0);
        }
        if (null != cameraSurfaceView){
            cameraSurfaceView.update(width, height, type);
            cameraSurfaceView.update(data, type);
            cameraSurfaceView.setLANDSCAPE(angle);
            cameraSurfaceView.setCameraId(isFront ? 1 : 0);
        }

        if (null != cameraPreview){
            cameraPreview.onPreviewFrame(data, width, height, time, type, angle);
        }
    }

    public void sendEnableSendVideoInfo() {

    }
    @Override
    public void capPicture(String file) {

    }

    @Override
    public void sendFailed() {
        heartBeatErrorCount++;
        checkHeartBeatError();
    }

    // 当前屏幕旋转角度，横屏且未旋转时按 90 度处理
    private int getDeviceRotation() {
        // Display rotation values 1, 2 and 3 become 90, 180 and 270; without an activity the
        // result is 0.
        int rotation = 0;
        if (mActivity != null) {
            switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
                case 1:
                    rotation = 90;
                    break;
                case 2:
                    rotation = 180;
                    break;
                case 3:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        }
        if (mActivity != null && rotation == 0
                && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 90;
        }
        return rotation;
    }

    // 将音量百分比换算为播放器增益
    private int getVolue(int percent) {
        // Higher bands use gentler slopes: 50 gives -1000, 30 gives -1540, 1 gives -3960, 100
        // gives 0, and 0 or less falls to the last line, so 0 gives -10000.
        if (percent > 30) return (100 - percent) * -20;
        if (percent > 25) return (100 - percent) * -22;
        if (percent > 20) return (100 - percent) * -25;
        if (percent > 15) return (100 - percent) * -28;
        if (percent > 10) return (100 - percent) * -30;
        if (percent > 5) return (100 - percent) * -34;
        if (percent > 3) return (100 - percent) * -37;
        if (percent > 0) return (100 - percent) * -40;
        return (100 - percent) * -100;
    }


    /**
     * 设置 camera 预览尺寸
     */
    public void setResolutionSize(int width, int height) {
        // Applied through setPreViewSize the next time a camera is opened.
        this.resolutionSizeW = width;
        this.resolutionSizeH = height;
    }

    private int resolutionSizeW = 1280, resolutionSizeH = 720;
    private boolean mirror = true;

    /**
     * 设置镜面反转
     *
     * @param mirror 是否镜像
     */
    public void setMirror(boolean mirror) {
        // The engine receives the inverted flag.
        this.mirror = mirror;
        api.setMirror(!mirror);
    }

    /**
     * 接口回调用
     *
     * @param cameraPreview 预览数据回调
     */
    public void openCamera(Object object, CameraPreview cameraPreview) {
        if (null != object) {
            if (object instanceof VcsPlayerGlTextureView) {
                this.cameraTextureView = (VcsPlayerGlTextureView) object;
            }
            if (object instanceof VcsPlayerGlSurfaceView) {
                this.cameraSurfaceView = (VcsPlayerGlSurfaceView) object;
            }
        }
        api.setPreViewSize(resolutionSizeW, resolutionSizeH);
        if (cameraPreview != null) {
            this.cameraPreview = cameraPreview;
            if (null == cameraSurfaceView && null == cameraTextureView) {
                api.VCS_InitCamera(object, true);
            } else {
                api.VCS_InitCamera(null, true);
            }
            api.VCS_SetCameraCallbak(this);
        } else {
            if (null == cameraSurfaceView && null == cameraTextureView) {
                api.VCS_InitCamera(object, false);
            } else {
                api.VCS_InitCamera(null, true);
            }
        }
        api.VCS_SetRealSizeListen(this);
        openCameraAndPreview();
    }

    /**
     * 接口回调用
     *
     * @param object        预览视图
     * @param isCapture     是否立即打开摄像头并采集
     * @param cameraPreview 预览数据回调
     */

    public void openCamera(Object object, boolean isCapture, CameraPreview cameraPreview) {
        if (null != object) {
            if (object instanceof VcsPlayerGlTextureView) {
                this.cameraTextureView = (VcsPlayerGlTextureView) object;
            }
            if (object instanceof VcsPlayerGlSurfaceView) {
                this.cameraSurfaceView = (VcsPlayerGlSurfaceView) object;
            }
        }
        api.setPreViewSize(resolutionSizeW, resolutionSizeH);
        if (cameraPreview != null) {
            this.cameraPreview = cameraPreview;
            if (null == cameraSurfaceView && null == cameraTextureView) {
                api.VCS_InitCamera(object, true);
            } else {
                api.VCS_InitCamera(null, true);
            }
            api.VCS_SetCameraCallbak(this);
        } else {
            if (null == cameraSurfaceView && null == cameraTextureView) {
                api.VCS_InitCamera(object, false);
            } else {
                api.VCS_InitCamera(null, true);
            }
        }
        api.VCS_SetRealSizeListen(this);
        if (isCapture) {
            openCameraAndPreview();
        }
    }

    /**
     * 接口回调用
     *
     * @param object 预览视图
     */
    public void openCamera(Object object) {
        if (null != object) {
            if (object instanceof VcsPlayerGlTextureView) {
                this.cameraTextureView = (VcsPlayerGlTextureView) object;
            }
            if (object instanceof VcsPlayerGlSurfaceView) {
                this.cameraSurfaceView = (VcsPlayerGlSurfaceView) object;
            }
        }
        api.setPreViewSize(resolutionSizeW, resolutionSizeH);
        if (null == cameraSurfaceView && null == cameraTextureView) {
            api.VCS_InitCamera(object, false);
        } else {
            api.VCS_InitCamera(null, true);
            api.VCS_SetCameraCallbak(this);
        }
        api.VCS_SetRealSizeListen(this);
        openCameraAndPreview();
    }

    /**
     * inner calling
     */
    private void openCameraAndPreview() {
        // Order matters: open, then preview, then capture.
        if (api != null) {
            api.OpenCamera();
            api.startCameraPreview();
            api.startCapture();
        }
    }

    /**
     * Start local video capture.
     */
    public void startCapture() {
        if (null == api) return;
        api.startCapture();
    }

    /**
     * Stop local video capture.
     */
    public void stopCapture() {
        if (null == api) return;
        api.stopCapture();
    }

    /**
     * Start video preview.
     */
    public void startCameraPreview() {
        if (null == api) return;
        api.startCameraPreview();
    }

    /**
     * Stop video preview.
     */
    public void stopCameraPreview() {
        if (null == api) return;
        api.stopCameraPreview();
    }

    /**
     * 到底发送哪些流的画面
     * sendType：0 不处于任何状态
     * 1:发送小流
     * 2:发送大流
     * 3:发送小流和大流
     * 4:发送我的屏幕分享
     * 5:发送我的屏幕分享和小流
     * 6:发送我的屏幕分享和大流
     * 7:发送我的屏幕分享大流和小流 （3+4 = 7）
     */
    public void sendVideoStream(int sendType) {
        if (null == api) return;
        api.VCS_SendVideoStream(sendType);
    }

    /**
     * The room id comes straight from the room field, so setRoom must have run.
     */
    public void setRoomMuteMode(MuteState mute) {
        RoomServer.SetMemberMuteRequest.Builder builder = RoomServer.SetMemberMuteRequest.newBuilder();
        builder.setMute(mute);
        builder.setAccountId(getAccount().getId());
        builder.setRoomId(room.getId());
        builder.setToken(session);
        sendPck(new Packet(Command.CMD_Room_SetMute, builder.build().toByteArray()));
    }

    public void enableSendVideoStream(boolean enable) {
        if (enable) {
            sendVideoStream(7); // 3+4：小流、大流与屏幕分享
        } else {
            // Disabling keeps only the screen-share stream.
            sendVideoStream(4);
        }
    }

    /**
     * 使用方 onResume 时候调用一下，保证 surface 可以正常使用
     */
    public void onResumeCamera() {
        if (api != null) {
            api.onResumeCamera();
        }
    }

    /**
     * 初始化屏幕录制设置
     *
     * @param shouldNotification 是否显示通知
     */
    @SuppressLint("NewApi")
    public void initScreenRecorder(boolean shouldNotification, int setRecordMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (api != null) {
                api.VCS_InitScreenRecorder(mActivity);
                api.shouldShowNotification(shouldNotification);
                api.setScreenRecoderMode(setRecordMode);
                recordMode = setRecordMode;
            }
        }
    }

    /**
     * recordBitrate kb
     *
     * @param mBitrate 码率
     * @param mFps     帧率
     */
    public void setRecordingParam(int mBitrate, int mFps) {
        // The bitrate is in kilobits and becomes bits by multiplying by 1024, for example 2048
        // becomes 2097152; the stored values feed getRecordingStream.
        if (api != null) {
            recordBitrate = mBitrate;
            recordFps = mFps;
            api.setVideoBitrate(mBitrate * 1024);
            api.setVideoFrameRate(mFps);
        }
    }

    public void setRecordNotification(int smallIcon, String title, String description, String buttonText) {
        if (api != null) {
            api.setNotificationSmallIcon(smallIcon);
            api.setNotificationTitle(title);
            api.setNotificationDescription(description);
            api.setNotificationButtonText(buttonText);
        }
    }

    /**
     * 设置录屏尺寸
     *
     * @param width           宽
     * @param height          高
     * @param needScaleChange 尺寸是否可变
     */
    public void setRecordingSize(int width, int height, boolean needScaleChange) {
        // The stored size feeds getRecordingStream; before this call both are 0.
        if (api != null) {
            recordWidth = width;
            recordHeight = height;
            api.setScreenDimensions(width, height);
            api.setSizealterable(needScaleChange);
        }
    }

    @SuppressLint("NewApi")
    public void setScreenRecordListener(VcsApi.ScreenRecordListener screenRecordListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (api != null) {
                api.setScreenRecordListener(screenRecordListener);
            }
        }
    }

    public void closeCamera() {
        if (null == api) return;
        api.VCS_CloseCamera();
    }

    /***
     * is busying recording
     */
    public boolean isBusyRecording() {
        if (api != null) {
            return api.isBusyRecording();
        }
        return false;
    }

    /**
     * 根据录屏参数生成 stream
     */
    private Stream getRecordingStream() {
        // Describes the recording as a main-type screen stream on channel 2, using the stored
        // recording parameters.
        Stream.Builder builder = Stream.newBuilder();
        builder.setId(RECORDING_STREAM_ID);
        builder.setChannel(2);
        builder.setChannelType(ChannelType.CT_Screen);
        builder.setBitrate(recordBitrate);
        builder.setFps(recordFps);
        builder.setWidth(recordWidth);
        builder.setHeight(recordHeight);
        builder.setName("录屏");
        builder.setType(StreamType.Stream_Main);
        return builder.build();
    }

    private int recordWidth, recordHeight;
    private int recordBitrate = 2048, recordFps = 20;
    private int recordMode;

    /**
     * Same value as the sharing stream id and default MCU track that startToShare uses.
     */
    public final int RECORDING_STREAM_ID = 4;

    @SuppressLint("NewApi")
    public void startScreenRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (api != null) {
                if (!api.isBusyRecording()) {
                    MediaProjectionManager projectionManager = (MediaProjectionManager)
                            mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (projectionManager != null) {
                        Intent permissionIntent = projectionManager.createScreenCaptureIntent();
                        ActivityLauncher.init(mActivity)
                                .startActivityForResult(permissionIntent, (resultCode, data) -> {
                                    if (resultCode == Activity.RESULT_OK) {
                                        api.VCS_EnableSendVideo(roomHandle, getAccount().getStreamId(), 0);
                                        api.startScreenRecording(data, resultCode,mActivity);
                                        if (recordMode == VCS_EVENT_TYPE.EncoderMode){
                                            sendStreamChangedNotify(Operation.Operation_Add, getRecordingStream());
                                        }
                                        startToShare();
                                    }
                                });
                    }
                }
            }
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.low_system_level), Toast.LENGTH_LONG).show();
        }
    }


    @SuppressLint("NewApi")
    public void stopScreenRecording() {
        if (api != null) {
            if (getAccount().getVideoState() != DeviceState.DS_Active){
                api.VCS_EnableSendVideo(roomHandle, getAccount().getStreamId(), 1);
            }
            if (isBusyRecording()) {
                api.stopScreenRecording();
                if (recordMode == VCS_EVENT_TYPE.EncoderMode){
                    sendStreamChangedNotify(Operation.Operation_Remove, getRecordingStream());
                }
            }
            stopToShare();
        }
    }

    public void setLocalVideo(LocalVideoOnFrame localVideo) {
        if (api != null) {
            api.setLocalVideoOnFrame(localVideo);
        }
    }

    // 获取本地音频
    public void setLocalAudio(LocalAudioOnFrame localAudio) {
        if (api != null) {
            api.openLocalAudioFrame(true);
            api.setLocalAudioOnFrame(localAudio);
        }
    }

    //获取所有混音
    public void setAudioRecordCallback(AudioRecordOnFrame callback) {
        if (api != null) {
            api.VCS_setAudioRecordCallback(callback);
        }
    }

    /**
     * 从流媒体踢出指定用户
     */
    public void streamKickOut(String accId){
        // Finds the member's stream id by account id; an unknown account sends nothing.
        if (null != api) {
            int sdkNo = 0;
            Set<Map.Entry<Integer, Account>> entrySet = accountList.entrySet();
            for (Map.Entry<Integer, Account> entry : entrySet) {
                if (entry.getValue().getId().equals(accId)){
                    sdkNo = entry.getKey();
                    break;
                }
            }
            if (sdkNo != 0) {
                api.VCS_kickout(sdkNo);
            }
        }
    }

    /**
     * 根据查询条件获取相应的掩码
     *
     * @param account    客户信息
     * @param channel    通道
     * @param channelType  场景
     * @param type 类型
     * @return int
     */
    public int getStreamMask(Account account, int channel, ChannelType channelType, StreamType type) {
        int result = 0;
        for (Stream stream : account.getStreamsList()) {

            if (stream.hasChannel()) {
                if (stream.getChannel() == channel) {
                    if (stream.getChannelType() == channelType) {
                        if (stream.getType() == type) {
                            result = stream.getId();
                            break;
                        }
                    }
                }
            }else {
                if (stream.getChannelType() == channelType) {
                    if (stream.getType() == type) {
                        result = stream.getId();
                        break;
                    }
                }
            }

        }
        return result;
    }

    // 同步拉流订阅
    public boolean setStreamTrack(int sdkNo, int mask){
        // Our own stream is refused; the mask is remembered so it is replayed after reconnects and
        // rejoins.
        if (sdkNo == getAccount().getStreamId()) return false;
        if (api != null) {
            if (log)
                Log.i(TAG, "setStreamTrack:::streamId:" + sdkNo + "   mask:" + mask);
            memberTrackMap.put(sdkNo, mask);
            api.VCS_set_track_sync(mask, sdkNo);
            return true;
        }
        return false;
    }
    // 异步拉流订阅
    public boolean setStreamTrackAsync(int sdkNo, int mask){
        // Same bookkeeping as setStreamTrack, but the engine applies the mask asynchronously.
        if (sdkNo == getAccount().getStreamId()) return false;
        if (api != null) {
            if (log)
                Log.i(TAG, "setStreamTrackAsync:::streamId:" + sdkNo + "   mask:" + mask);
            memberTrackMap.put(sdkNo, mask);
            api.VCS_set_track(mask, sdkNo);
            return true;
        }
        return false;
    }

    /**
     * @param accId             用户 ID
     * @param channel      通道
     * @param channelType  场景
     * @param type 类型
     * @return 是否成功
     */
    public boolean pickStream(String accId, int channel, ChannelType channelType, StreamType type){
        int mask;
        for (Map.Entry<Integer, Account> entry : getAccountList().entrySet()){
            Account account = entry.getValue();
            if (account.getId().equals(accId)){
                mask = getStreamMask(account, channel, channelType, type);
                if (mask > 0) {
                    setStreamTrack(account.getStreamId(), mask);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    // 异步接口流订阅
    public boolean pickStreamAsync(String accId, int channel, ChannelType channelType, StreamType type){
        int mask;
        for (Map.Entry<Integer, Account> entry : getAccountList().entrySet()){
            Account account = entry.getValue();
            if (account.getId().equals(accId)){
                mask = getStreamMask(account, channel, channelType, type);
                if (mask > 0) {
                    setStreamTrackAsync(account.getStreamId(), mask);
                    return true;
                }
                break;
            }
        }
        return false;
    }
    /**
     * 订阅主流
     */
    public boolean pickStreamMain(String accId) {
        // Main stream on channel 1 in the default scene; the sub variants differ only in stream
        // type.
        return pickStream(accId, 1, ChannelType.CT_Default, StreamType.Stream_Main);
    }
    // 异步接口流订阅
    public boolean pickStreamMainAsync(String accId){
        return pickStreamAsync(accId, 1, ChannelType.CT_Default, StreamType.Stream_Main);
    }
    /**
     * 订阅辅流
     */
    public boolean pickStreamSub(String accId) {
        return pickStream(accId, 1, ChannelType.CT_Default, StreamType.Stream_Sub);
    }

    // 异步接口流订阅
    public boolean pickStreamSubAsync(String accId){
        return pickStreamAsync(accId, 1, ChannelType.CT_Default, StreamType.Stream_Sub);
    }

    /**
     * @Description:获取编码器个数
     * @return： 编码器个数，api 已释放时为 -1
     */
    public int getEncoderCounts(){
        if (api != null){
            return api.VCS_getEncoderCounts();
        }
        return -1;
    }

    /**
     * Routes each signalling command to its handler; payload parse errors propagate to the caller,
     * and unknown commands are ignored.
     */
    private void onPacket(final Packet packet) throws InvalidProtocolBufferException {
        Command command = packet.getCommand();
        if (command == Command.CMD_Room_Enter) {
            // A failed enter leaves entered false, so heartbeatAndInfo keeps resending enter every
            // ten seconds.
            entered = packet.getResult() == Result.RESULT_OK;
            if (entered){
                heartBeatErrorCount = 0;
            }
            mActivity.runOnUiThread(() -> {
                if (roomEvent != null) {
                    roomEvent.onEnter(packet.getResult().getNumber());
                }
            });
            return;
        } else if (command == Command.CMD_Room_Exit) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (roomEvent != null) {
                        roomEvent.onExit(packet.getResult().getNumber());
                    }
                    // The listener is dropped after the exit reply, so later events no longer
                    // reach it.
                    roomEvent = null;
                }
            });
            return;
        } else if (command == Command.CMD_Room_Heartbeat) {
            onHeartbeat(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyAccount) {
            onNotifyAccount(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyRoom) {
            if (isEarlyVersion) return;
            onNotifyRoom(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyBegin) {
            onNotifyBegin(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyEnded) {
            onNotifyEnd(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyEnter) {
            onNotifyEnter(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyExit) {
            onNotifyExit(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyKickout) {
            onNotifyKickOut(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyMyAccount) {
            onNotifyMyAccount(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyStreamChanged) {
            onNotifyStreamChanged(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyPassthrough) {
            onNotifyPassThrough(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyHostCtrlStream) {
            onNotifyHostCtrlStream(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyChat) {
            onNotifyChat(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyHandUp) {
            onNotifyHandUp(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyRoomRecoveryHost) {
            onNotifyRecoveryHost(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyRoomMoveHost) {
            onNotifyMoveHost(packet);
            return;
        } else if (command == Command.CMD_Room_NotifyRoomUnionHost) {
            onNotifyUnionHost(packet);
            return;
        } else if (command == Command.CMD_Room_XChat_Event) {
            onNotifyXChat(packet);
            return;
        }
    }

    /**
     * Only a failed reply checks the timeout here; the counter itself grows in sendPck and
     * sendFailed.
     */
    private void onHeartbeat(Packet packet){
        if (packet.getResult() == Result.RESULT_OK) {
            entered = true;
            heartBeatErrorCount = 0;
        }else {
            checkHeartBeatError();
        }
    }

    /**
     * Once the count reaches the limit, every further check clears entered, which makes
     * heartbeatAndInfo send enter again, and repeats the LocalTimeout onEnter.
     */
    private void checkHeartBeatError() {
        if (heartBeatErrorCount >= heartBeatErrorCountTime){
            entered = false;
            mActivity.runOnUiThread(() -> {
                if (roomEvent != null) {
                    roomEvent.onEnter(Result.RESULT_LocalTimeout_VALUE);
                }
            });
        }
    }

    /**
     * Stream id 0 is ignored. A member seen for the first time gets its muted audio reapplied when
     * noPickAudio is 0 and is announced as entering before the account notice, both posted in that
     * order.
     */
    private void onNotifyAccount(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.AccountNotify accountNotify = RoomServer.AccountNotify.parseFrom(packet.getData());
        final Account account = accountNotify.getAccount();
        int sdkNo = account.getStreamId();
        if (sdkNo == 0) return;
        if (!accountList.containsKey(sdkNo)) {
            MediaStatusBean bean = mediaStatusBeans.get(sdkNo);
            if (noPickAudio == 0 && bean != null) {
                if (!bean.isAudio()) { // 音频静音
                    enableRecvAudio(sdkNo, false);
                } else {
                    enableRecvAudio(sdkNo, !isMute);
                }
            }
            mActivity.runOnUiThread(() -> eventOnNotifyEnter(account));
        }
        mActivity.runOnUiThread(() -> eventOnNotifyAccount(account));
    }

    /**
     * The notice's account builder is changed in place: a nickname or role from the server is
     * applied to our account and sent with a heartbeat, while missing role and device states are
     * filled from the local account so the listener gets a complete view.
     */
    private void onNotifyMyAccount(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.MyAccountNotify.Builder builder = RoomServer.MyAccountNotify.parseFrom(packet.getData()).toBuilder();
        Account.Builder accountBuilder = builder.getAccountBuilder();
        final Account myAccount = getAccount();
        if (accountBuilder.hasNickname()) {
            setAccount(myAccount.toBuilder().setNickname(accountBuilder.getNickname()).build());
            heartbeatMsg();
        }
        if (!accountBuilder.hasRole()) {
            accountBuilder.setRole(myAccount.getRole());
        } else {
            setAccount(getAccount().toBuilder().setRole(accountBuilder.getRole()).build());
            heartbeatMsg();
        }
        if (!accountBuilder.hasVideoState()) {
            accountBuilder.setVideoState(myAccount.getVideoState());
        }
        if (!accountBuilder.hasAudioState()) {
            accountBuilder.setAudioState(myAccount.getAudioState());
            }
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyMyAccount(builder.build());
            }
        });
    }

    /**
     * Sharing type number 0 clears the sharer and its fps and, if recording is still running,
     * announces sharing again; number 3 takes the sharer from the room; any other number leaves
     * the sharer as it was.
     */
    private void onNotifyRoom(Packet packet) throws InvalidProtocolBufferException {
        final RoomServer.RoomNotify roomNotify = RoomServer.RoomNotify.parseFrom(packet.getData());
        setRoom(roomNotify.getRoom());
        int sharingType = room.getSharingType().getNumber();
        if (sharingType == 0) {
            shareAccountSdkNo = "";
            shareFps = 0;
            if (isBusyRecording()){
                startToShare();
            }
        } else if (sharingType == 3) {
            shareAccountSdkNo = room.getSharingSdkno();
        }
        mActivity.runOnUiThread(() -> {
                if (roomEvent != null) {
                roomEvent.onNotifyRoom(roomNotify.getRoom());
            }
        });
    }

    private void onNotifyStreamChanged(Packet packet) throws InvalidProtocolBufferException {
        final RoomServer.StreamNotify notify = RoomServer.StreamNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyStreamChanged(notify);
            }
        });
    }

    private void onNotifyPassThrough(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.PassthroughNotify pb = RoomServer.PassthroughNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyPassThough(pb);
            }
        });
    }

    private void onNotifyHostCtrlStream(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.HostCtrlStreamNotify pb = RoomServer.HostCtrlStreamNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyHostCtrlStream(pb);
            }
        });
    }

    private void onNotifyBegin(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.RoomBeginNotify pb = RoomServer.RoomBeginNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyBegin(pb.getRoomId());
            }
        });
    }

    private void onNotifyEnd(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.RoomEndedNotify pb = RoomServer.RoomEndedNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyEnd(pb.getRoomId());
            }
        });
    }

    private void onNotifyChat(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.ChatNotify pb = RoomServer.ChatNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                roomEvent.onNotifyChat(pb);
            }
        });
    }

    /**
     * Before forwarding, our own hand-up status is reset to none and sent with a heartbeat, but
     * only while a listener is set.
     */
    private void onNotifyHandUp(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.HandUpNotify pb = RoomServer.HandUpNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomEvent != null) {
                handUp(HandUpStatus.HUS_None);
                roomEvent.onNotifyHandUp(pb);
            }
        });
    }

    /**
     * Host-related notices go to roomHostEvent rather than roomEvent.
     */
    private void onNotifyRecoveryHost(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.RoomRecoveryHostNotify pb = RoomServer.RoomRecoveryHostNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomHostEvent != null) {
                roomHostEvent.onNotifyRecoveryHost(pb);
            }
        });
    }

    private void onNotifyMoveHost(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.RoomMoveHostNotify pb = RoomServer.RoomMoveHostNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomHostEvent != null) {
                roomHostEvent.onNotifyMoveHost(pb);
            }
        });
    }

    private void onNotifyUnionHost(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.RoomUnionHostNotify pb = RoomServer.RoomUnionHostNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roomHostEvent != null) {
                    roomHostEvent.onNotifyUnionHost(pb);
                }
            }
        });
    }

    private void onNotifyXChat(Packet packet) throws InvalidProtocolBufferException {
        RoomServer.XChatEvent pb = RoomServer.XChatEvent.parseFrom(packet.getData());
        mActivity.runOnUiThread(() -> {
            if (roomXChatEvent != null) {
                roomXChatEvent.onNotifyXChat(pb);
            }
        });
    }

    /**
     * Stream ids already seen in legacy updates, so their courseware stream notice fires only
     * once.
     */
    private Set<Integer> mainClassRoomMap = new HashSet<>();
    /**
     * Members keyed by stream id; getAccountList returns this live map, not a copy.
     */
    private HashMap<Integer, Account> accountList = new HashMap<>();
    /**
     * Local heartbeat age per member in seconds: heartbeatAndInfo adds 10 on MeetingThread, and
     * account or enter notices reset it to 0 on the UI thread.
     */
    private final Map<Integer, Integer> heartBeatAccountList = new ConcurrentHashMap<>();

    // _all_accountList
    public HashMap<Integer, Account> getAccountList() {
        return accountList;
    }

    /**
     * Stream ids currently picked; it is replayed after connects and reconnects and keeps other
     * members unpicked while noPickAudio is 1.
     */
    private final Set<Integer> pickList = new HashSet<>();

    /**
     * Stream id 0 is ignored; unlike onNotifyAccount, the remembered audio choice is reapplied
     * whatever noPickAudio is.
     */
    private void onNotifyEnter(Packet packet) throws InvalidProtocolBufferException {
        final Account account = RoomServer.EnterNotify.parseFrom(packet.getData()).getAccount();
        int streamid = account.getStreamId();
        if (streamid == 0) return;
        MediaStatusBean bean = mediaStatusBeans.get(streamid);
        if (bean != null) {
            if (!bean.isAudio()) { // 音频静音
                enableRecvAudio(streamid, false);
            } else {
                enableRecvAudio(streamid, !isMute);
            }
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventOnNotifyEnter(account);
            }
        });
    }

    /**
     * Members not in accountList are ignored, and without a listener nothing is removed, so the
     * member stays known.
     */
    private void eventOnNotifyExit(Account account) {
        if (null == account) return;
        if (!accountList.containsKey(account.getStreamId())) return;
        if (roomEvent != null) {
            roomEvent.onNotifyExit(account);
            accountList.remove(account.getStreamId());
            heartBeatAccountList.remove(account.getStreamId());
            memberTrackMap.delete(account.getStreamId());
        }
    }

    // account 通知， 提供了无论是否是新人判断接口
    private void eventOnNotifyAccount(Account account) {
        if (null == account) return;
        if (log) {
            Log.i(TAG, "onNotifyAccount========" +
                    "   delay:" + account.getDelay() +
                    "  id:" + account.getId() +
                    "  streamId:" + account.getStreamId() +
                    "  name:" + account.getName() +
                    "  nickname:" + account.getNickname() +
                    "  terminal:" + account.getTerminalType() +
                    "  videoState:" + account.getVideoState() +
                    "  audioState:" + account.getAudioState() +
                    "  role:" + account.getRole());
            StringBuilder streamBuilder = new StringBuilder("StreamList:   streamId:" + account.getStreamId());
            for (Stream stream : account.getStreamsList()) {
                streamBuilder.append("\n  id：");
                streamBuilder.append(stream.getId());
                streamBuilder.append("    channel:");
                streamBuilder.append(stream.getChannel());
                streamBuilder.append("    name:");
                streamBuilder.append(stream.getName());
                streamBuilder.append("   type:");
                streamBuilder.append(stream.getType());
                streamBuilder.append("   channelType:");
                streamBuilder.append(stream.getChannelType());
            }
            Log.i(TAG, "onNotifyAccountStreams:" + streamBuilder.toString());
        }
        // A member is stored only if its notice lists streams, but its heartbeat age is always
        // reset, so any notice keeps the member from expiring.
        if (roomEvent != null) {
            if (account.getStreamsList().size() >0) {
                accountList.put(account.getStreamId(), account);
            }
            heartBeatAccountList.put(account.getStreamId(), 0);
            if (audioMode) {
                if (shareAccountSdkNo.equals("" + account.getStreamId())) {
                    roomEvent.onNotifyAccount(account);
                } else {
                    roomEvent.onNotifyAccount(account.toBuilder().setVideoState(DeviceState.DS_Closed).build());
                }
            } else {
                roomEvent.onNotifyAccount(account);
            }
        }
    }

    private void eventOnNotifyEnter(Account account) {
        if (null == account) return;
        if (log) {
            Log.i(TAG, "onNotifyEnter========" +
                    "   delay:" + account.getDelay() +
                    "  id:" + account.getId() +
                    "  streamId:" + account.getStreamId() +
                    "  name:" + account.getName() +
                    "  nickname:" + account.getNickname() +
                    "  terminal:" + account.getTerminalType() +
                    "  videoState:" + account.getVideoState() +
                    "  audioState:" + account.getAudioState() +
                    "  role:" + account.getRole());
            StringBuilder streamBuilder = new StringBuilder("StreamList:   streamId:" + account.getStreamId());
            for (Stream stream : account.getStreamsList()) {
                streamBuilder.append("\n  id：");
                streamBuilder.append(stream.getId());
                streamBuilder.append("    channel:");
                streamBuilder.append(stream.getChannel());
                streamBuilder.append("    name:");
                streamBuilder.append(stream.getName());
                streamBuilder.append("   type:");
                streamBuilder.append(stream.getType());
                streamBuilder.append("   channelType:");
                streamBuilder.append(stream.getChannelType());
            }
            Log.i(TAG, "onNotifyAccountStreams:" + streamBuilder.toString());
        }
        // Unlike account notices, an enter always stores the member.
        if (roomEvent != null) {
            accountList.put(account.getStreamId(), account);
            heartBeatAccountList.put(account.getStreamId(), 0);
            if (audioMode) {
                if (shareAccountSdkNo.equals("" + account.getStreamId())) {
                    roomEvent.onNotifyEnter(account);
                } else {
                    roomEvent.onNotifyEnter(account.toBuilder().setVideoState(DeviceState.DS_Closed).build());
                }
            } else {
                roomEvent.onNotifyEnter(account);
            }
        }
    }

    private void onNotifyExit(Packet packet) throws InvalidProtocolBufferException {
        final RoomServer.ExitNotify pb = RoomServer.ExitNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventOnNotifyExit(pb.getAccount());
            }
        });
    }

    private void onNotifyKickOut(Packet packet) throws InvalidProtocolBufferException {
        final RoomServer.KickoutNotify pb = RoomServer.KickoutNotify.parseFrom(packet.getData());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roomEvent != null) {
                    roomEvent.onNotifyKickOut(pb.getAccountId());
                }
            }
        });
    }

    /**
     * Reads one datagram per pass while active and the engine exists.
     */
    private class ReceiveThread extends Thread {
        private RoomClient roomClient;

        ReceiveThread(RoomClient client) {
            this.roomClient = new WeakReference<>(client).get();
        }

        @Override
        public void run() {
            super.run();
            while (active) {
                if (null != roomClient && roomClient.api != null) {
                    roomClient.receiveUdp();
                }
            }
        }
    }
    /**
     * 消息发送与接收线程
     */
    private class MeetingThread extends Thread {

        private RoomClient roomClient;

        MeetingThread(RoomClient client) {
            this.roomClient = new WeakReference<>(client).get();
        }

        @Override
        public void run() {
            super.run();
            int times = 40;
            if (roomClient.fps <30 && roomClient.fps > 20) {
                times = 1000/roomClient.fps;
            }
            long heartTime = 0;
            int audioStatusCallbackTime = 0;
            while (active) {
                // Sleeps before the check, so a close() during the sleep ends the loop here
                // instead of reaching the released api.
                SystemClock.sleep(times);
                if (null != roomClient && roomClient.api != null) {
                    roomClient.api.VCS_getClientFrame();
                    heartTime += times;
                    audioStatusCallbackTime+=times;

                    int audioGap = audioStatusCallbackTime / audioStatusCallbackGap;
                    if (audioGap >= 1) {
                        if (roomClient.mAudioStatusCallback != null) {
                            roomClient.api.VCS_GetAudioRecvStatus();
                        }
                        audioStatusCallbackTime = 0;
                    }

                    if (heartTime/1000 >= 1) {
                        roomClient.heartbeatAndInfo();
                        heartTime = 0;
                    }
                }
            }
        }
    }
}
