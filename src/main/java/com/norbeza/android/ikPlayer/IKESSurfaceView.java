/*
 * Ties the renderer's life to the holder callbacks. Settings made before the surface exists are
 * kept in fields and handed to the render thread when surfaceCreated builds it; later calls go
 * straight to that thread. Each control method does nothing until the thread exists.
 */
package com.norbeza.android.ikPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView drawn by an IGLESRenderer on a GLESTVThread. The thread starts when the surface
 * is created and ends when it is destroyed; render mode 0 draws on request, 1 continuously.
 */
public class IKESSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private GLESTVThread mGLThread = null;
    private IGLESRenderer mRenderer = null;
    /**
     * Kept so that a mode set before the thread exists is applied when it starts; it defaults to
     * continuous.
     */
    private int mRenderMode = 1;

    public IKESSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public IKESSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Read only in surfaceCreated, so a renderer set later takes effect at the next surface
     * creation.
     */
    public void setRenderer(IGLESRenderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
        if (mGLThread != null) {
            mGLThread.setRenderMode(mode);
        }
    }

    public void requestRender() {
        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }

    public void onResume() {
        if (mGLThread != null) {
            mGLThread.onResume();
        }
    }

    public void onPause() {
        if (mGLThread != null) {
            mGLThread.onPause();
        }
    }

    public void onDestroy() {
        if (mGLThread != null) {
            mGLThread.onDestroy();
            // Cleared so that the next surfaceCreated builds a fresh thread instead of reusing the
            // ended one.
            mGLThread = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mGLThread == null && mRenderer != null) {
            mGLThread = new GLESTVThread(holder, mRenderer);
            mGLThread.setRenderMode(mRenderMode);
            mGLThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mGLThread != null) {
            mGLThread.onSurfaceChanged(width, height);
            // Requested so that the new size is drawn even in on-request mode.
            mGLThread.requestRender();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onDestroy();
    }
}
