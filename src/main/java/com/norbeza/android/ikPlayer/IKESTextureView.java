/*
 * Hosts GL drawing in a TextureView that listens to its own surface texture. When a texture
 * becomes available and a renderer has been set, it creates a GLESTVThread on that texture, gives
 * it the stored render mode, starts it and passes the first size. Until that happens,
 * setRenderMode only records the mode, and requestRender, onResume and onPause do nothing. Later
 * size changes are forwarded and followed by a render request. Destroying the texture ends and
 * drops the thread, so the next available texture gets a new one.
 */
package com.norbeza.android.ikPlayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView drawn by an IGLESRenderer on a GLESTVThread. The thread starts when the surface
 * texture is available and ends when it is destroyed; render mode 0 draws on request, 1
 * continuously.
 */
public class IKESTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private GLESTVThread mGLThread = null;
    private IGLESRenderer mRenderer = null;
    /**
     * Kept here so that a mode set before the thread exists is applied when the thread is created.
     */
    private int mRenderMode = 1;

    public IKESTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public IKESTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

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
            // Cleared so the next available surface builds a fresh thread, and until then the
            // other methods do nothing.
            mGLThread = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // setRenderer must come before the surface is available; otherwise this surface gets no
        // thread and nothing draws until a new surface arrives.
        if (mGLThread == null && mRenderer != null) {
            mGLThread = new GLESTVThread(surface, mRenderer);
            mGLThread.setRenderMode(mRenderMode);
            mGLThread.start();
            // The first size comes only from this callback, because TextureView does not follow it
            // with a size-changed call for the same size.
            mGLThread.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mGLThread != null) {
            mGLThread.onSurfaceChanged(width, height);
            mGLThread.requestRender();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        onDestroy();
        // Returning true lets TextureView release the texture itself, after onDestroy has ended
        // the thread.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
