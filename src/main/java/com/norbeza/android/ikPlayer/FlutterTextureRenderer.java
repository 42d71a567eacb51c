/*
 * Owns the GL render thread for a Flutter SurfaceTexture. setmRenderer creates and starts the
 * thread with the stored texture and size. After that, requestRender, onResume, onPause and
 * onDestroy forward to the thread while it exists, and onDestroy drops it. The render mode must be
 * set before setmRenderer to reach the thread.
 */
package com.norbeza.android.ikPlayer;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.View;

public class FlutterTextureRenderer implements View.OnTouchListener {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    // 定义渲染器和线程
    private GLESTVThread mGLThread = null;
    private IGLESRenderer mRenderer = null;
    /**
     * Default until setmRendererMode is called; this is the value the thread gets at start.
     */
    private int mRendererMode = RENDERMODE_CONTINUOUSLY;

    protected SurfaceTexture surfaceTexture;
    protected int width;
    protected int height;

    public FlutterTextureRenderer(SurfaceTexture surfaceTexture,int width,int height){
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    public void setmRenderer(IGLESRenderer renderer) {
        this.mRenderer = renderer;
        init();
    }

    public void setmRendererMode(int mode) {
        mRendererMode = mode;
    }

    public void requestRender() {
        // In continuous mode redraw requests are dropped here; only when-dirty mode forwards them.
        if (mRendererMode != RENDERMODE_WHEN_DIRTY) return;
        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }

    /**
     * The thread is created only once, and the size reaches the renderer on it. Later calls resend
     * the size, and the running thread keeps the renderer it was built with.
     */
    private void init() {
        if (mGLThread == null) {
            mGLThread = new GLESTVThread(surfaceTexture, mRenderer);
            mGLThread.setRenderMode(mRendererMode);
            mGLThread.start();
            mGLThread.onSurfaceChanged(width,height);
        } else {
            mGLThread.onSurfaceChanged(width,height);
        }
    }

    public void onResume(){
        if (mGLThread != null) {
            mGLThread.onResume();
        }
    }

    public void onPause(){
        if (mGLThread != null) {
            mGLThread.onPause();
        }
    }

    public void onDestroy(){
        if (mGLThread != null) {
            // Nulling lets later calls skip the thread, and a new setmRenderer would build a fresh
            // one.
            mGLThread.onDestroy();
            mGLThread = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Consumes no touch events.
        return false;
    }
}
