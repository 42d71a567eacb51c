/*
 * Wraps an H.264 encoder fed through an input surface. Set the size and rates, call prepare (or
 * setPrepare) to configure the codec and create the surface returned by getmSurface, then call
 * getBuffer to start and drain it. The drain thread passes each output buffer to kmEncoderListener
 * with pts in milliseconds and keeps the latest key frame, resending it when output stalls. It
 * also requests a sync frame about once a second. resetEncodeinfo scales the live bitrate, while
 * release ends the loop, frees the codec and drops the listener. deliverEncodedImage,
 * StartEncoderThread and encodeAsync are alternative drain paths over the same mEncoder.
 */
package com.norbeza.android.SreenRecorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.norbeza.android.Mylog;
import com.norbeza.android.VCS_EVENT_TYPE;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoMediaCodec extends MediaCodecBase {
	private static final String		TAG	= "VideoMediaCodec";
	private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 1000;
	private long startTime = 0;
	private long startTime2 = 0;
	private int TIMEOUT_USEC = 12000;
	private int reqframeKey = 0;
	private Surface mSurface;
	private String MIME_TYPE = "video/avc";
	private int VIDEO_WIDTH = 1280;
	private int VIDEO_HEIGHT = 720;
	private int VIDEO_BITRATE = 1500000;
	private int VIDEO_FRAMERATE = 20;
	private int VIDEO_IFRAME_INTER=1;
	/**
	 * Latest key frame seen by a drain loop; it is resent to the listener during stretches with no
	 * output.
	 */
	private byte[] lastKeyFrame=null;
	private int timeCount=0;
	private int framecount=0;
	private Thread mCaptureThread =null;
	private kmEncoderListener mListenr =null;
	/**
	 * Loop flag for encodeSync; release clears it, and the thread sees that at its next iteration.
	 */
	private boolean isCapturing = false;
	/**
	 * Consecutive empty polls in encodeSync; each delivered buffer resets it to zero.
	 */
	private int  	idleCount=0;
	private int  	myframes=0;
	private long		mystartTime=0;
	private float	mykfps=0;

	public VideoMediaCodec(){
		mEncoder  	=null;
		mListenr      =null;
	}
	public void setPrepare() {
	prepare();
	}
	public Surface getmSurface(){
		return mSurface;
	}
	public void isRun(boolean run){
		isRun=run;
	}
	public void setEncoderSize(int width,int height) {
		VIDEO_WIDTH 	= width;
		VIDEO_HEIGHT	= height;

	}
	/**
	 * bitrate goes to KEY_BIT_RATE unchanged. A non-positive fps leaves mMinIntervalUs as it was.
	 */
	public void setEncodeInfo(int bitrate,int fps,int iframe) {
		VIDEO_BITRATE 	  = bitrate;
		VIDEO_FRAMERATE   = fps;
		VIDEO_IFRAME_INTER= iframe;
		// Sets the minimum frame interval to 1000000 / fps; for example 20 fps gives 50000 µs.
		setMaxFrameRate(fps);
	}
	public void	setEncoderListener(kmEncoderListener listener)
	{
		mListenr=listener;
	}
	public void resetEncodeinfo(int level) {
		resetMediacoder(level);
	}

	private void resetMediacoder(int level) {
		synchronized (this) {
			// Starts from the configured VIDEO_BITRATE each time: 1500000 becomes 375000 for level
			// -3 or the quarter level, 750000 for the half level, and any other level restores
			// 1500000.
			int bitrate = VIDEO_BITRATE;
			switch (level) {
				case -3://严重阻塞，降4倍
				case VCS_EVENT_TYPE.VCS_BITRATE_QUARTER_BITRATE://普通阻塞，降4倍
					bitrate = bitrate / 4;
					break;
				case VCS_EVENT_TYPE.VCS_BITRATE_HALF_BITRATE://轻微阻塞，降2倍
					bitrate = bitrate / 2;
					break;
			}
			if (mEncoder != null) {
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
				mEncoder.setParameters(params);
			}
		}
	}
	/**
	 * mediacodec config
	 */
	@Override
	public void prepare() {
		try {
			// All values come from setEncoderSize and setEncodeInfo, so those have to be called
			// before prepare for their values to be used.
			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
			//设置颜色格式：COLOR_FormatSurface
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			//码率
			format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE);
			//帧率
			format.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAMERATE);
			//I帧间隔
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_IFRAME_INTER);
			//分辨率
			format.setInteger(MediaFormat.KEY_WIDTH,  VIDEO_WIDTH);
			format.setInteger(MediaFormat.KEY_HEIGHT, VIDEO_HEIGHT);
			Mylog.sendlog("录屏码率==="+VIDEO_BITRATE+" size::"+VIDEO_WIDTH+" x "+VIDEO_HEIGHT);
			//码率模式
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			mEncoder.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
			// The input surface is created after configure and before start; start happens later,
			// inside encodeSync or encodeAsync.
			mSurface = mEncoder.createInputSurface();
			isCapturing = true;
		} catch (IOException e) {
			Log.e(		 "kkp",
					"initCodec  configure方法异常捕获 --> \n" +
							e.getMessage() + "\n toString: " + e.toString() + "\n localizedMessage: " + e.getLocalizedMessage()
			);

			e.printStackTrace();
		}
	}

	@Override
	public void release()
	{

		// Clearing isRun and isCapturing ends both polling loops at their next check; the codec
		// itself is stopped here rather than by those loops.
		isRun = false;
		isCapturing = false;
     	try
		{

				if (mEncoder != null) {
					mEncoder.stop();
					mEncoder.release();
					mEncoder = null;
				}
		     	}catch (Exception e){
					e.printStackTrace();
			}
		// Once the listener is null, any buffer that is still drained is dropped instead of
		// delivered.
		mListenr      =null;
	}

	public void  getBuffer() {
		encodeSync();//编码器同步方式编码
	}

	private void		StartEncoderThread()
	{
 		new Thread(new Runnable() {

				@Override
				public void run() {
 					// Polls every 16 ms plus the 1 ms dequeue wait until isRun is cleared; the
 					// thread then frees the codec itself.
 					isRun    =true;

					while(isRun){

 						deliverEncodedImage();
						try {
							Thread.sleep(16);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
 					}

					try {
						if (mEncoder != null) {
							mEncoder.stop();
							mEncoder.release();
							mEncoder = null;

						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}).start();
 	}

	/**
	 * Copies the bytes between position and limit and leaves position at limit; a null input or a
	 * read-only buffer yields null.
	 */
	private static byte[] convert(ByteBuffer bb) {
		if (bb == null)
			return null;
		byte[] res = new byte[bb.limit() - bb.position()];
		if (bb.isReadOnly())
			return null;
		bb.get(res);
		return res;
	}
	private int framesSinceKeyFrame=0;
	private void deliverEncodedImage()
	{
		try {

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			ByteBuffer[] outputBuffers= mEncoder.getOutputBuffers();
			int outputBufferIndex = -1;

			outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 1000);


			if (outputBufferIndex>=0) {
		 		framecount=0;
                boolean is_keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

				ByteBuffer encodedData = outputBuffers[outputBufferIndex];
				byte[]     encodedRawFrame = new byte[bufferInfo.size];

				encodedData.get(encodedRawFrame);
				if(is_keyframe){
					lastKeyFrame=encodedRawFrame;
				}

				Long now =System.currentTimeMillis();
				// startTime2 starts at 0, so the first delivered frame already triggers a
				// sync-frame request; later requests are at least 1000 ms apart.
				if(now-startTime2>=1000){
					setIDR();
					startTime2=now;
				}
				if(	mListenr !=null)
					mListenr.onEncodeFrame(encodedRawFrame,VIDEO_WIDTH,VIDEO_HEIGHT,bufferInfo.presentationTimeUs / 1000);
				mEncoder.releaseOutputBuffer(outputBufferIndex, false);
			}
			else
			{
				// On the 36th consecutive empty poll (framecount above 35) the last key frame is
				// resent with wall-clock ms as pts; at 16 ms sleep plus a 1 ms poll that is
				// roughly 0.6 s without output.
				framecount++;
				if(framecount>35){
					framecount=0;
					if(	mListenr !=null&&lastKeyFrame!=null) {
	 					mListenr.onEncodeFrame(lastKeyFrame, VIDEO_WIDTH, VIDEO_HEIGHT,System.currentTimeMillis());
					}
				}

			}
		}catch (IllegalStateException e){
			Mylog.sendlog("deliverOutput failed::"+e);
 		}
	}

	public void setIDR(){
		// Sync-frame requests need API 23; below that, or once mEncoder is null, this does
		// nothing.
		if(mEncoder!=null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
				mEncoder.setParameters(params);
			}
		}
	}

	/**
	 * Starts the codec on its own thread and polls with a 1 ms timeout. After each empty poll it
	 * sleeps 50 ms, and every 8th empty poll (about 400 ms) resends lastKeyFrame, the latest
	 * keyframe, once there is one, with wall-clock ms as pts instead of codec time.
	 */
	private void encodeSync(){
 		mCaptureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				isCapturing = true;
				// The codec is started on the drain thread, so prepare must have succeeded first;
				// encoderOutputBuffers is fetched once, right after start, and indexed by each
				// dequeued index.
				mEncoder.start();
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
				int outputBufferIndex = -1;
				while (isCapturing){
					if (mEncoder == null){
						break;
					}
					try {
						outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 1000);
						if (outputBufferIndex >= 0) {
							boolean is_keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
							ByteBuffer encodedData = encoderOutputBuffers[outputBufferIndex];
							byte[]     encodedRawFrame = new byte[bufferInfo.size];
							encodedData.get(encodedRawFrame);
							if(is_keyframe){
								// Here this is the anonymous Runnable, so this lock pairs only
								// with the resend block below in the same thread.
								synchronized (this) {
								     lastKeyFrame=encodedRawFrame;
 								}
							}
 
							if(	mListenr !=null)
								mListenr.onEncodeFrame(encodedRawFrame,VIDEO_WIDTH,VIDEO_HEIGHT,bufferInfo.presentationTimeUs / 1000);

							idleCount=0;
							mEncoder.releaseOutputBuffer(outputBufferIndex, false);
						}else{
							try {
								// wait 50ms
								Thread.sleep(50);
								idleCount++;
								if(idleCount%8==0&&mListenr !=null&&lastKeyFrame!=null) {
									synchronized (this) {

  										mListenr.onEncodeFrame(lastKeyFrame, VIDEO_WIDTH, VIDEO_HEIGHT, System.currentTimeMillis());

									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						// Codec errors are logged and the loop continues until isCapturing is
						// cleared or mEncoder is null.
						Log.w(TAG, e);
					}
					Long now =System.currentTimeMillis();
					// Runs after every poll, whether or not output arrived, so sync frames keep
					// being requested during stalls.
					if(now-startTime2>=1000){
						setIDR();
						startTime2=now;
					}
				}
				
			}
		});
        mCaptureThread.start();
	}
	private	int	kMaxJitterUs = 2000;		// 2ms
	private	long	mDesiredMinTimeUs =0;
	private long	mMinIntervalUs    =0;
	private boolean		setMaxFrameRate(int fps) {
		if (fps <= 0) {
			return false;
		}
		// For example 25 fps gives 40000 µs; integer division gives 0 above 1000000 fps.
		mMinIntervalUs = 1000000 / fps;
		return true;
	}
	private boolean shouldDrop(long timeUs) {
		if (mMinIntervalUs <= 0) {
			return false;
		}
		 Log.i(TAG, timeUs+"  "+(mMinIntervalUs - kMaxJitterUs));
		if (mDesiredMinTimeUs == 0) {
			mMinIntervalUs += timeUs;
			return false;
		} else {
			if (timeUs < mMinIntervalUs - kMaxJitterUs){
				return true;
			}
			mDesiredMinTimeUs += ((timeUs - mDesiredMinTimeUs + kMaxJitterUs) /
					mMinIntervalUs + 1L) * mMinIntervalUs;
			return false;
		}
	}
	private  void  getfps(){
		 myframes+=1;
		long time = System.currentTimeMillis();
		if( mystartTime==0)
		{
			mystartTime=time;
		}
		long elapsed = time - mystartTime;
 		if (elapsed > 1000) {
			// Frames per second over a window longer than one second; for example 30 frames in
			// 1200 ms gives 25.0, after which the count and the window restart.
			mykfps = (float)myframes/((float)elapsed / 1000.F);
			Log.i("kkp", "fps:: " + mykfps + " frame:: "+VIDEO_FRAMERATE);
			mystartTime =time;
			myframes=0;
		}
 	}
	public interface kmEncoderListener{
		//编码数据
		public void onEncodeFrame(byte[] data, int width, int height,long pts);
 	}

	private void encodeAsync(){
 		mCaptureThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// MediaCodec.Callback and getOutputBuffer need API 21; each output buffer is
				// copied, passed to the listener and released inside the callback.
				mEncoder.setCallback(new MediaCodec.Callback() {
					@Override
					public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
						Log.i(TAG, "onInputBufferAvailable");
					}
					@Override
					public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
					    boolean is_keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

						if (is_keyframe) {
							framesSinceKeyFrame = 0;
							Log.i(TAG, " iskeyFrame");
						}
						ByteBuffer encodedData = mEncoder.getOutputBuffer(index);
						byte[]     encodedRawFrame = new byte[bufferInfo.size];
						encodedData.get(encodedRawFrame);

						if(	mListenr !=null)
							mListenr.onEncodeFrame(encodedRawFrame,VIDEO_WIDTH,VIDEO_HEIGHT,bufferInfo.presentationTimeUs / 1000);
                        mEncoder.releaseOutputBuffer(index,false);
					}
					@Override
					public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
						Log.i(TAG, "onError");
					}
					@Override
					public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
						Log.i(TAG, "onOutputFormatChanged");
 					}
				});

				mEncoder.start();
			}
		});
        mCaptureThread.start();
	}
}
