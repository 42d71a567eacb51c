/*
 * Captures the screen as H.264 on its own thread. run builds a surface-input AVC encoder and wraps
 * the encoder's input surface in a MyEGLRender. It then points a virtual display at the renderer's
 * decode surface; the display comes from the MediaProjection or the DisplayManager, whichever
 * constructor was used. Each renderer frame callback requests a sync frame if two seconds have
 * passed, then drains at most one encoder output buffer. An output-format change captures SPS and
 * PPS, which are prepended to key frames before the bytes reach OnScreenCallBack with pts in
 * milliseconds. setVideoFPS and setVideoBit only matter if called before start.
 */
package com.norbeza.android.SreenRecorder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.norbeza.android.Mylog;
import com.norbeza.android.VCS_EVENT_TYPE;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MyMediaEncoder extends Thread{
    private final String TAG ="MediaEncoder";
    private MediaCodec mEncoder;
    private final String mime_type ="video/avc";
    private Surface surface;
    private MediaProjection projection;
    private BufferedOutputStream outputStream;

    /**
     * Shared by startEncode, which fills it on dequeue, and encodeToVideoTrack, which reads size,
     * offset, flags and pts from it; it only describes the buffer just dequeued.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo(); ;

    private int screen_width,screen_height,screen_dpi;
    private boolean savefile=false;

    private int mVideoTrackIndex;
    /**
     * Base bitrate in bits per second; resetMediacoder divides a local copy of it, so repeated
     * level changes do not compound.
     */
    private int frame_bit=1500000;
    private   int frame_rate=25;
    private  int frame_interval=1;//I帧间隔
    private final int TIMEOUT_US = 10000;

    private OnScreenCallBack onScreenCallBack;

    private DisplayManager displayManager;
    private VirtualDisplay virtualDisplay;
    private int video_fps=20;
    public MyMediaEncoder(DisplayManager displayManager, int width, int height, int dpi){
        this.displayManager=displayManager;
        initScreenInfo(width,height,dpi);
    }
    public MyMediaEncoder(MediaProjection projection, int width, int height, int dpi){
        this.projection=projection;
        initScreenInfo(width,height,dpi);
    }
    protected String getSD() {


        return Environment.getExternalStorageDirectory().getAbsolutePath();

    }

    //保存到文件
    String path=getSD()+"/OpenGLDemo/photo/ss.h264";
    /**
     * Replaces any existing file at path; if opening fails the exception is printed and
     * outputStream stays null.
     */
    private void createfile(){
        File file =new File(path);
        if(file.exists()){
            file.delete();
        }
        try {
            outputStream=new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public  void setOnScreenCallBack(OnScreenCallBack onScreenCallBack){
        this.onScreenCallBack= onScreenCallBack;
    }

    private void initScreenInfo(int width,int height ,int dpi){
        screen_width=width;
        screen_height=height;
        screen_dpi=dpi;
        if(savefile)createfile();

    }
    public MyMediaEncoder setVideoFPS(int fps){
        video_fps=fps;
        return this;
    }
    public MyMediaEncoder setVideoBit(int bit){
        frame_bit=bit;
        return this;

    }

    @Override
    public void run() {
        super.run();
        try {
            // prepareEncoder has to come first because it creates eglRender, whose decode surface
            // the virtual display needs; if codec creation throws, the thread ends without
            // creating a display or calling release.
            prepareEncoder();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The projection constructor leaves displayManager null and the other constructor leaves
        // projection null, so this test picks the source that was supplied.
        if(projection!=null){
            virtualDisplay = projection.createVirtualDisplay("screen", screen_width, screen_height, screen_dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, eglRender.getDecodeSurface(), null, null);
        }else{
            virtualDisplay = displayManager.createVirtualDisplay("screen", screen_width, screen_height, screen_dpi,
                    eglRender.getDecodeSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
        }
        startRecordScreen();
        release();
    }
    private void prepareEncoder() throws IOException {
        // The codec takes frames from an input surface (COLOR_FormatSurface) rather than from byte
        // buffers, at constant bitrate; frame_rate is the encoder's nominal rate, separate from
        // video_fps, which goes to the renderer.
        MediaFormat format = MediaFormat.createVideoFormat(mime_type, screen_width, screen_height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        //码率
        format.setInteger(MediaFormat.KEY_BIT_RATE, frame_bit);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frame_interval);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

        mEncoder = MediaCodec.createEncoderByType(mime_type);

        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = mEncoder.createInputSurface();
        // The renderer draws into the encoder's input surface, and its onUpdate callback is what
        // pulls encoder output; for example with timeStamp at 10000 ms and the clock at 12000 ms,
        // a sync frame is requested and timeStamp becomes 12000.
        eglRender =new MyEGLRender(surface, screen_width, screen_height, video_fps);
        eglRender.setCallBack(new MyEGLRender.onFrameCallBack() {
            @Override
            public void onUpdate() {
                if(System.currentTimeMillis()-timeStamp>=1000*2){
                    setIDR();
                    timeStamp=System.currentTimeMillis();
                }
                startEncode();
            }
        });
        // Starts the two-second key-frame window just before the codec starts.
        timeStamp=System.currentTimeMillis();
        mEncoder.start();


    }
    private void startRecordScreen() {
        eglRender.start();
        release();
    }
    private void startEncode(){
        ByteBuffer[] encoderOutputBuffers = null;
        // Before API 21 the output buffer comes from this array, fetched before dequeueing; from
        // 21 on, getOutputBuffer(index) is used instead.
        if (Build.VERSION.SDK_INT < 21) {
            encoderOutputBuffers = mEncoder.getOutputBuffers();
        }
        // One dequeue per renderer frame, waiting up to 10 ms; the format-change status is what
        // fills sps and pps.
        int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);

        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            resetOutputFormat();
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d("---", "retrieving buffers time out!");
            try {
                // wait 10ms
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        } else if (encoderStatus >= 0) {
            ByteBuffer encodedData;
            if (Build.VERSION.SDK_INT < 21) {
                encodedData = encoderOutputBuffers[encoderStatus];
            } else {
                encodedData = mEncoder.getOutputBuffer(encoderStatus);
            }
            encodeToVideoTrack(encodedData);
            mEncoder.releaseOutputBuffer(encoderStatus, false);

        }
    }
    private void encodeToVideoTrack(ByteBuffer encodedData) {
        // Config buffers are treated as empty because SPS and PPS are taken from the output format
        // in resetOutputFormat instead.
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            mBufferInfo.size = 0;
        }
        if (mBufferInfo.size == 0) {
            encodedData = null;
        }
        if(encodedData!=null) {

            ((Buffer) encodedData).position(mBufferInfo.offset);
            ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
            byte[] temp = null;
            // The test matches only when BUFFER_FLAG_KEY_FRAME is the only flag set.
            // The output is laid out as sps + pps + frame: for example, 20 + 8 + 5000 bytes gives
            // 5028.
            if(mBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                temp = new byte[mBufferInfo.size + sps.length + pps.length];
                System.arraycopy(sps, 0, temp, 0, sps.length);
                System.arraycopy(pps, 0, temp, sps.length, pps.length);
                encodedData.get(temp, sps.length + pps.length, mBufferInfo.size);
                Mylog.sendlog("key-----------------------");
            } else {
                temp = new byte[mBufferInfo.size];
                encodedData.get(temp, 0, mBufferInfo.size);
            }
            if(savefile){
                try {
                    outputStream.write(temp, 0, temp.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
           // onScreenCallBack is called without a null check, so setOnScreenCallBack must run
           // before any buffer with data is drained.
           onScreenCallBack.onScreenInfo(temp,screen_width,screen_height,mBufferInfo.presentationTimeUs / 1000);
            Mylog.sendlog("send:"+mBufferInfo.size +"\tflag:"+mBufferInfo.flags);
        }
    }

    private void resetOutputFormat() {
        MediaFormat newFormat = mEncoder.getOutputFormat();
        Log.i(TAG, "output format changed.\n new format: " + newFormat.toString());
        getSpsPpsByteBuffer(newFormat);
        Log.i(TAG, "started media muxer, videoIndex=" + mVideoTrackIndex);
    }
    private void getSpsPpsByteBuffer(MediaFormat newFormat) {

        // For AVC, csd-0 holds the SPS and csd-1 the PPS; both are kept so they can be prefixed to
        // each key frame.
        sps = newFormat.getByteBuffer("csd-0").array();
        pps = newFormat.getByteBuffer("csd-1").array();
    }

    public void stopScreen(){
        if(eglRender!=null){
            // Only stops the renderer; the codec and virtual display are freed by release.
            eglRender.stop();
        }
    }
    /**
     * May run more than once. Setting mEncoder to null makes later calls skip the codec. Holds the
     * lock resetMediacoder takes, so a bitrate change never meets a released codec.
     */
    public synchronized void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }
   public interface OnScreenCallBack{
        public void onScreenInfo(byte[] data,int width,int height, long pts);
    }
    private MyEGLRender eglRender;
    private byte[] sps=null,pps=null;
    public void cutScreen() {
        eglRender.cutScreen();
    }
    private long timeStamp=0;
    /**
     * Requests a sync frame only from API 23; on older systems, or once mEncoder is null after
     * release, it does nothing.
     */
    public void setIDR() {
        if(mEncoder!=null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mEncoder.setParameters(params);
            }
        }
    }

    public void resetEncodeinfo(int level) {
        resetMediacoder(level);
    }
    private void resetMediacoder(int level) {
        synchronized (this) {
            // From the 1500000 default, level -3 or VCS_BITRATE_QUARTER_BITRATE sends 375000,
            // VCS_BITRATE_HALF_BITRATE sends 750000, and any other level restores 1500000.
            int bitrate = frame_bit;
            switch (level) {
                case -3:
                case VCS_EVENT_TYPE.VCS_BITRATE_QUARTER_BITRATE:
                    bitrate = bitrate / 4;
                    break;
                case VCS_EVENT_TYPE.VCS_BITRATE_HALF_BITRATE:
                    bitrate = bitrate / 2;
                    break;
            }
            // Live bitrate changes need API 19; on older systems the call does nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {//设置码率
                if (mEncoder != null) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                    mEncoder.setParameters(params);
                }
            }
        }
    }
}
