/*
 * Holds the integer codes shared with the conferencing and streaming layer: result values,
 * connection and user events, settings commands, audio routes, capture and pixel formats, scale
 * modes, and file and screen-record commands. Callers compare the ints they receive or pass
 * against these fields. Several values repeat across groups (9, 16, 17, 32, 33), so a code only
 * has meaning together with the event or call it arrived with.
 */
package com.norbeza.android;

public interface VCS_EVENT_TYPE{
 	/**
 	 * Generic results are zero for success and minus one for failure, apart from the connection
 	 * states that follow.
 	 */
 	public  static final int VCS_R_OK =0;//操作成功
 	public  static final int VCS_R_ERROR =-1; //操作失败
 	/**
 	 * Connection states form the unbroken run 2305 to 2309, so a range check on those bounds
 	 * recognises any connection status.
 	 */
 	public  static final int VCS_DISCONNECT=2305; //会议断开连接
 	public  static final int VCS_CONNECTING=2306;//会议正在连接
	public  static final int VCS_CONNECTED=2307; //已经连接上会议
	public  static final int VCS_CONNECT_FAIL=2308; //连接失败
	public  static final int VCS_RE_CONNECTED=2309; //会议连接出现异常，重连中
	/**
	 * These two large values fall in none of the small ranges around them, so compare them by
	 * equality only.
	 */
	public  static final int  VCS_MESSAGE = 0x5353454D;
	public  static final int  VCS_CONNECT_EVENT = 0x4E4E4F43;
	public  static final int  VCS_USER_JOIN_IN = 16;
	public  static final int  VCS_USER_EVENT_OUT = 17;
	/**
	 * The settings commands are 0x200 (512) and 0x201 (513), and VCS_START_XBITRATE below is
	 * 0x3E8, which is 1000.
	 */
	public  static final int  VCS_SET_ADAPT_BITRATE = 0x200;  //设置自适应码流配置
	public  static final int  VCS_SET_ENQUALITY     =0x201;   //设置使用编码质量
	public static final int  VCS_EVENT_STATUS_SDP               = 2;  //vcs状态
	public static final int  VCS_EVENT_ADAP_PROBE              = 9;   //探测返回值
	public static final int  VCS_EVENT_PROBE_INFO              = 8;  //探测信息
	public static final int  VCS_START_XBITRATE              = 0x3E8;  //开启XBitrate算法
	public static final int   VCS_XBITRATE   =6;
	public static final int   ANYLIVE_EVENT_RCV_NETREPT      =7;
   	public static final int  VCS_EVENT_VDEC_STAT                = 11;
	public static final int VCS_STATIST_SEND                     = 32;
	public static final int VCS_STATIST_RECV                     = 33;
 
	  
	public static final int HEADSET_ROUTER 	 = 0x5001;//有线耳机
	public static final int SPEAKER_ROUTER     = 0x5000;//扬声器
	public static final int BLUETOOTH_ROUTER  = 0x5002;//蓝牙耳机
	public static final int LINE_ROUTER     = 0x5003;//线路耳机
	public static final int UNKNOW_ROUTER     = 0x5003;
	/**
	 * 0x503 is 1283, the next number after SAVEENCODECFILE (1282).
	 */
	public static final int SAVERECVAUDIOFILE = 0x503;
	/**
	 * The more negative the value, the smaller the share of the original rate: at -2, a 1000 kbps
	 * stream drops to a quarter, 250 kbps, and 0 restores the full 1000.
	 */
	public static final int VCS_BITRATE_RECOVERED             = 0;  //自适应码流恢复原值
	public static final int VCS_BITRATE_HALF_BITRATE             = -1; //自适应码流改为原值的二分之一
	public static final int VCS_BITRATE_QUARTER_BITRATE             =-2;//自适应码流改为原值的四分之一
	public static final int RPT_AUDIOINF = 34;  //音频参数//音频编码
	public static final int AUDIO_ENCODE_AAC   = 0;
	/**
	 * AAC is 0 while Opus uses a large tag value, so test the codec by equality and not by range
	 * or order.
	 */
	public static final int AUDIO_ENCODE_OPUS  = 1398100047;
	 
	 //视频相机数据模式nCapType：
	public static final int VIDEO_PUSH_INIT = 130;
	/**
	 * Rotation codes are not in angle order: 0, 180 and 270 are consecutive and 90 is higher. Map
	 * each angle to its constant explicitly rather than computing it, and the screen and
	 * external-capture groups below follow the same pattern.
	 */
	public static final int VIDEO_CAMERA_0         = 1129136432;
	public static final int VIDEO_CAMERA_90 = 1129136441;
	public static final int VIDEO_CAMERA_180     = 1129136433;
	public static final int VIDEO_CAMERA_270     = 1129136434;

	
	public static final int AUDIO_PUSH_INIT = 131;
	//视频屏幕录制模式nCapType：屏幕录制
	public static final int VIDEO_SCREEN_0 = 1397050928;
	public static final int VIDEO_SCREEN_90 = 1397050937;
	public static final int VIDEO_SCREEN_180 = 1397050929;
	public static final int VIDEO_SCREEN_270 = 1397050930;
	
	//视频外部采集数据模式nCapType：传入数据编码后发送
	public static final int VIDEO_ESCREEN_0        = 1163087408;//0度
	public static final int VIDEO_ESCREEN_90 = 1163087417;
	public static final int VIDEO_ESCREEN_180      = 1163087409;
	public static final int VIDEO_ESCREEN_270     = 1163087410;//逆时针90度
	//视频数据类型定义
	public static final int  YUVYUY2  = 20;
	public static final int YUVYV12 = 842094169;
	public static final int YUVI420 = 808596553;
	public static final int YUVNV21   = 17;
	public static final int YUVNV12   = 19;
	public static final int NoEncoderMode = 128;
	public static final int EncoderMode = 127;
    
	public static final int ANYLIVE_EVENT_STATUS_LOG = 9;
	/**
	 * The encoder failure codes 1792 and 1793 are 0x700 and 0x701.
	 */
	public static final int ENCODE_NOT_SUPPORT = 1792;
	public static final int ENCODE_ERROR = 1793;
	public static final int RPT_SPEECH_STATE = 10;
	/**
	 * These share their numbers with the UPLOAD_STATUS_ fields below, so either name matches the
	 * same report, and the negative values (-4 to -6) are the failure cases.
	 */
	public static final int VCS_UPLOAD_STATUS_INITING           = 1;
	public static final int VCS_UPLOAD_STATUS_NOMACFOUND        = -6;
	public static final int VCS_UPLOAD_STATUS_PACKERFAIL          = -5;
	public static final int VCS_UPLOAD_STATUS_DNSERROR          = -4;
	public static final int UPLOAD_STATUS_XBITRATE              = 6;
	public static final int UPLOAD_STATUS_INITING           = 1;
	public static final int UPLOAD_STATUS_CONNECT               = 2;
	public static final int UPLOAD_STATUS_PACKERFAIL          = -5;

	public static final int UPLOAD_STATUS_NOMACFOUND        = -6;
	public static final int UPLOAD_STATUS_DNSERROR          = -4;
	public static final int UPLOAD_PEER_CONNECT                  = 16;
	public static final int UPLOAD_PEER_DISCONN                  = 17;
	public static final int UPLOAD_REPT_STATIST                  = 32;
	public static final int UPLOAD_REPT_RECVINF                  = 33;
	/**
	 * Picture data kinds run from 256 to 259, with INNER_DATA and CUSTOM_DATA (253, 254) just
	 * below that range.
	 */
	public static final int RGBA_PIC_DATA                       = 256;
	public static final int  NV21_PIC_DATA                       = 257;
	public static final int YV12_PIC_DATA                       = 258;
	public static final int I420_PIC_DATA= 259;
	public static final int  INNER_DATA                          = 253;
	public static final int CUSTOM_DATA                          = 254;

    /**
     * Encoder profile levels run from 1 to 3.
     */
    public static final int ENCODE_QUALIYY_BASELINE             = 1;
    public static final int ENCODE_QUALIYY_MAIN                 = 2;
    public static final int ENCODE_QUALIYY_HIGH                 = 3;
	/**
	 * Scale modes run from 0 to 4, so any value outside that range matches none of them.
	 */
	public static final int FITXY                               = 0;
    public static final int CENTERCROP                          = 1;
	public static final int  CENTERINSIDE                        = 2;
	public static final int FITSTART                            = 3;
	public static final int  FITEND                              = 4;
	
	/**
	 * The file commands 1280 to 1282 are 0x500 to 0x502.
	 */
	public static final int SAVEFILEPATH                        = 1280;
	public static final int SAVERECORDFILE                      = 1281;
	public static final int SAVEENCODECFILE                     = 1282;

	
	/**
	 * Screen-recording events run from 144 to 146: start, stop, then error.
	 */
	public static final int ScreenRecordStart = 144;
	public static final int ScreenRecordStop = 145;
	public static final int ScreenRecordError = 146;


	

}
