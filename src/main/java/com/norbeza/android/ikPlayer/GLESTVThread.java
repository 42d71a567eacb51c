/*
 * Runs an OpenGL ES 2.0 render loop on its own thread. run creates an EGL display, config, context
 * and window surface for the given surface object and calls the renderer's onSurfaceCreated. It
 * then repeatedly runs queued tasks, draws a frame and swaps buffers. Other threads steer it
 * through onSurfaceChanged, which queues the renderer call for the render thread, and through
 * onPause, onResume, setRenderMode and requestRender, which decide whether the loop blocks on LOCK
 * after a frame. onDestroy stops the loop, waits for the thread to end, then destroys the
 * renderer.
 */
package com.norbeza.android.ikPlayer;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class GLESTVThread extends Thread {
    private static final String TAG = "GLESTVThread";

    /**
     * EGL constants absent from the EGL10 interface, used to ask for a config renderable by ES 2.0
     * and a context of client version 2.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private EGL10 mEgl = null;
    private EGLDisplay  mEglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;

    private IGLESRenderer mRenderer = null;

    /**
     * Receives Runnables from other threads through addToPending; run calls runPendings at the
     * start of every pass, on the render thread where the EGL context is current.
     */
    private PendingThreadAider mPendingThreadAider = new PendingThreadAider();

    /**
     * Volatile because onDestroy writes it on another thread while the loop reads it each pass; a
     * frame already in progress is finished before the loop sees it.
     */
    private volatile boolean mNeedRenderring = true;

    private Object LOCK = new Object();
    // Set by requestRender under LOCK and taken by pauseWhile, so a request is not lost.
    private boolean mRenderRequested = false;
    private boolean mIsPaused = false;

    /**
     * May be a SurfaceView, SurfaceHolder, Surface or SurfaceTexture; initGLESContext throws for
     * any other type.
     */
    private Object mSurfaceTexture;
    // 1 = render continuously, 0 = render only when requested
    private int mRendererMode =  1;

    public GLESTVThread(Object surface, IGLESRenderer renderer){
        mSurfaceTexture = surface;
        mRenderer = renderer;
    }
    public void run(){
        LogHelper.d(TAG,LogHelper.getThreadName());
        initGLESContext();

        if(mRenderer != null){
            mRenderer.onSurfaceCreated();
        }else{
            throw new RuntimeException("render failed : render=null");
        }

        while (mNeedRenderring){
            // Queued tasks such as the renderer's onSurfaceChanged run before drawing, so a size
            // change applies to the very next frame.
            mPendingThreadAider.runPendings();
            mRenderer.onDrawFrame();
            if(mEgl != null
                    && mEglDisplay != EGL10.EGL_NO_DISPLAY
                    && mEglSurface != EGL10.EGL_NO_SURFACE ){
                mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
            }

            // Paused, or in on-request mode, the thread blocks after each frame until
            // requestRender wakes it. A request made while a frame is drawn makes the next wait
            // return at once.
            if (mIsPaused){
                pauseWhile();
      
            }else{
                if (0 == mRendererMode){
                    pauseWhile();
                    
                }
            }
            
        }

        // Reached after onDestroy clears mNeedRenderring. onDestroy waits for this thread to end,
        // so the EGL state is released here, on the thread that uses it.
        destoryGLESContext();


    }

    private void initGLESContext(){
        synchronized (this) {
            LogHelper.d(TAG, LogHelper.getThreadName());

            mEgl = (EGL10) EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetdisplay failed : " +
                        GLUtils.getEGLErrorString(mEgl.eglGetError()));
            }

            int[] version = new int[2];
            if (!mEgl.eglInitialize(mEglDisplay, version)) {
                throw new RuntimeException("eglInitialize failed : " +
                        GLUtils.getEGLErrorString(mEgl.eglGetError()));
            }


            // Asks for 8 bits per RGBA channel, ES 2.0 rendering and window surfaces; with a
            // one-element array only the first matching config is taken, and it is used for both
            // the context and the surface.
            int[] configAttris = new int[]{
                    EGL10.EGL_BUFFER_SIZE, 32,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_NONE
            };

            int[] numConfigs = new int[1];
            EGLConfig[] eglConfigs = new EGLConfig[1];

            if (!mEgl.eglChooseConfig(mEglDisplay, configAttris, eglConfigs, eglConfigs.length, numConfigs)) {
                throw new RuntimeException("eglChooseConfig failed : " +
                        GLUtils.getEGLErrorString(mEgl.eglGetError()));
            }

            int[] contextAttris = new int[]{
                    EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };

            mEglContext = mEgl.eglCreateContext(mEglDisplay, eglConfigs[0], EGL10.EGL_NO_CONTEXT, contextAttris);
            Surface surface = null;
            // A SurfaceView or SurfaceHolder is reduced to its Surface, and a SurfaceTexture is
            // passed to eglCreateWindowSurface as it is. Any other object leaves mEglSurface at
            // EGL_NO_SURFACE, which the check below turns into an exception.
            if (mSurfaceTexture instanceof SurfaceView) {
                surface = ((SurfaceView) mSurfaceTexture).getHolder().getSurface();
            } else if (mSurfaceTexture instanceof SurfaceHolder) {
                surface = ((SurfaceHolder) mSurfaceTexture).getSurface();
            } else if (mSurfaceTexture instanceof Surface) {
                surface = (Surface) mSurfaceTexture;
            }
            if (surface != null) {
                mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, eglConfigs[0], surface, null);
            } else if (mSurfaceTexture instanceof SurfaceTexture) {
                mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, eglConfigs[0], mSurfaceTexture, null);
            }
            if (mEglSurface == EGL10.EGL_NO_SURFACE || mEglContext == EGL10.EGL_NO_CONTEXT) {
                int error = mEgl.eglGetError();
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    throw new RuntimeException("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
                }

                throw new RuntimeException("eglCreateWindowSurface failed : " +
                        GLUtils.getEGLErrorString(error));
            }

            // Every later GL call in run depends on this binding, so initGLESContext has to run on
            // the render thread itself.
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                throw new RuntimeException("eglMakeCurrent failed : " +
                        GLUtils.getEGLErrorString(mEgl.eglGetError()));
            }
        }
    }

    private void pauseWhile(){
        synchronized (LOCK){
                try {
                    // The loop guards against spurious wakeups. Clearing the flag afterwards lets
                    // each request release one frame, and several requests made before the wait
                    // collapse into one.
                    while (!mRenderRequested) {
                        LOCK.wait();
                    }
                    mRenderRequested = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Synchronized with initGLESContext on this and a no-op once mEgl is null, so the call at the
     * end of run and the later call from onDestroy release the state only once.
     */
    private void destoryGLESContext(){
        synchronized (this) {
            if (mEgl != null) {
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = EGL10.EGL_NO_SURFACE;

                if (mEglDisplay != EGL10.EGL_NO_DISPLAY) {
                    mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                            EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    if (mEglContext != EGL10.EGL_NO_CONTEXT) {
                        mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                        mEglContext = EGL10.EGL_NO_CONTEXT;
                    }
                    mEgl.eglTerminate(mEglDisplay);
                    mEglDisplay = EGL10.EGL_NO_DISPLAY;
                    EGL14.eglReleaseThread();
                }
                mEgl = null;
            }
        }
    }

    /**
     * Takes effect after the frame in progress, when the loop blocks in pauseWhile; a
     * requestRender while paused draws one frame and blocks again.
     */
    public void onPause(){
        mRenderer.onPause();
        mIsPaused = true;
    }

    public void onResume(){
        mRenderer.onResume();
        mIsPaused = false;
        requestRender();
    }

    public void onSurfaceChanged(final int width, final int height){
        mPendingThreadAider.addToPending(new Runnable() {
            @Override
            public void run() {
                mRenderer.onSurfaceChanged(width,height);
            }
        });
    }

    /**
     * Switching to 0 takes effect after the current frame; switching back to 1 while the thread is
     * blocked needs a requestRender to wake it.
     */
    public void setRenderMode(int mode)
    {
        mRendererMode =  mode;
    }

    public void requestRender(){
       
            synchronized (LOCK) {
                mRenderRequested = true;
                LOCK.notifyAll();
            }
        
    }

    public void onDestroy(){
        // Ends the loop after the current frame. requestRender wakes a thread blocked in
        // pauseWhile so it can exit; the renderer is destroyed once the thread has ended.
        mNeedRenderring = false;
        requestRender();
        try {
            // Waits for run to finish its cleanup; calling onDestroy from the render thread itself
            // would wait forever.
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(mRenderer != null){
            mRenderer.onDestroy();
            mRenderer = null;
        }
        destoryGLESContext();
    }
}
