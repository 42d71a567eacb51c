package com.norbeza.android.SreenRecorder;

import android.media.MediaCodec;

/**
 * Base of the encoders: the codec and the flag that keeps their drain loops running.
 */
public abstract class MediaCodecBase {
    protected MediaCodec mEncoder;
    protected volatile boolean isRun = false;

    public abstract void prepare();

    public abstract void release();
}
