/*
 * Sets up an EGL environment sized once at construction and sends NV21 frames through a swappable
 * filter. The constructor runs eglInit with the width and height, then installs a GrayFilter.
 * setContext, setInput and destroy work on the current filter or the EGL helper.
 */
package com.norbeza.android.EGL;

import android.content.Context;

public class EGLBackEnv {

    static final String TAG = "GLES20BackEnv";

    private EGLHelper mEGLHelper;

    private AFilter mFilter;

    private int mWidth;
    private int mHeight;

    String mThreadOwner;
    public EGLBackEnv(int width, int height) {
        mWidth = width;
        mHeight = height;
        mEGLHelper = new EGLHelper();
        mEGLHelper.eglInit(width, height);
        setFilter(new GrayFilter());
    }

    // 设置Filter 的的持有线程
    public void setThreadOwner(String owner) {
        mThreadOwner = owner;
    }

    /**
     * A null filter is accepted, and setContext and setInput then do nothing. A non-null filter is
     * created first, then sized to the constructor's width and height.
     */
    public void setFilter(AFilter filter) {
        mFilter = filter;
        if(mFilter != null) {
            mFilter.create();
            mFilter.setSize(mWidth, mHeight);

        }
    }

    public void setContext(Context context) {
        if(mFilter != null) {
            mFilter.setUp(context);
        }
    }

    public void destroy() {
        mEGLHelper.destroy();
    }

    public void setInput(byte[] nv21Data, int src_w, int src_h) {
        if (mFilter != null) {
            mFilter.draw(nv21Data, src_w,src_h);
        }
    }
}
