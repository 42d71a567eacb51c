/*
 * Owns an EGL context on a window surface over the encoder's input surface, plus a SurfaceTexture
 * on an external OES texture; the SurfaceTexture's Surface is what getDecodeSurface hands out. The
 * constructor makes the context current on the calling thread, so the GL setup after it, the loop
 * in start and the final release all depend on that thread. onFrameAvailable only raises a flag
 * from SurfaceTexture's thread. Each tick of the loop latches the new image, takes its transform
 * matrix, redraws the quad with a presentation time, swaps and calls the callback. stop only
 * clears the loop's flag; the loop releases everything itself when it ends.
 */
package com.norbeza.android.SreenRecorder;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.Surface;

import com.norbeza.android.EGL.AFilter;

import java.nio.FloatBuffer;

/**
 * Copies what the virtual display draws into getDecodeSurface() onto the encoder's input surface,
 * at a steady frame rate, with an EGL context of its own. Built, started and stopped on one thread;
 * start() blocks in the render loop until stop().
 */
public class MyEGLRender implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Called on the render thread after each frame is swapped to the encoder surface.
     */
    public interface onFrameCallBack {
        void onUpdate();
    }

    /**
     * EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can take as input.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Applies SurfaceTexture's transform matrix to the quad's coordinates, so any flip or crop the
     * producer set is honored.
     */
    private static final String VERTEX =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vCoord = (uTexMatrix * vec4(aCoord, 0.0, 1.0)).xy;\n" +
            "}\n";
    /**
     * External OES textures need this extension and the samplerExternalOES type; a plain sampler2D
     * cannot read them.
     */
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vCoord);\n" +
            "}\n";

    private final int mWidth, mHeight;
    /**
     * Milliseconds between ticks, rounded down: 30 fps gives 1000/30 = 33 ms, about 30.3 frames a
     * second. An fps of 0 or less counts as 1.
     */
    private final long mIntervalMs;
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLSurface mSurface;
    private final SurfaceTexture mSurfaceTexture;
    private final Surface mDecodeSurface;
    private final int mProgram;
    private final int mTexture;
    /**
     * Identity until the first latched frame, so a cutScreen draw before any frame uses it.
     */
    private final float[] mTexMatrix = new float[16];
    /**
     * Texture t runs 0 at the bottom here, unlike AFilter's QUAD, because SurfaceTexture's matrix
     * maps these coordinates.
     */
    private final FloatBuffer mQuad = AFilter.floats(new float[]{-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
    private volatile boolean mRunning = true;
    /**
     * Written on SurfaceTexture's callback thread and read by the loop; volatile lets the loop see
     * the write.
     */
    private volatile boolean mFrameAvailable = false;
    private volatile boolean mCut = false;
    /**
     * Touched only on the loop's thread, so it needs no volatile.
     */
    private boolean mHasFrame = false;
    private onFrameCallBack mCallBack;

    public MyEGLRender(Surface surface, int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mIntervalMs = 1000 / Math.max(1, fps);
        Matrix.setIdentityM(mTexMatrix, 0);
        // Must come first, because the GL calls that follow need the context this makes current.
        initEGL(surface);
        mProgram = AFilter.createProgram(VERTEX, FRAGMENT);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The SurfaceTexture is tied to mTexture, and updateTexImage must run on the thread that
        // holds this context.
        mSurfaceTexture = new SurfaceTexture(mTexture);
        // Buffers the virtual display produces get the encode size.
        mSurfaceTexture.setDefaultBufferSize(width, height);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mDecodeSurface = new Surface(mSurfaceTexture);
    }

    private void initEGL(Surface surface) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0);
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the encoder's input Surface, so each swap hands the encoder one
        // frame.
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
    }

    public Surface getDecodeSurface() {
        return mDecodeSurface;
    }

    public void setCallBack(onFrameCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }

    /**
     * Each tick draws the latest screen frame, so the encoder gets frames at the set rate even
     * when the screen is still. Nothing is drawn before the first frame, unless cutScreen asked.
     */
    public void start() {
        long next = SystemClock.uptimeMillis();
        while (mRunning) {
            // Ticks are due at fixed times counted from the start, not from the end of the last
            // draw, so a slow draw shortens the next wait instead of letting the rate drift. At 10
            // fps ticks are due at 0, 100 and 200 ms; a draw ending at 130 ms sleeps 70 ms. A loop
            // that falls behind runs ticks back to back.
            long wait = next - SystemClock.uptimeMillis();
            if (wait > 0) {
                SystemClock.sleep(wait);
            }
            next += mIntervalMs;
            if (mFrameAvailable) {
                // Cleared before updateTexImage, so a frame that arrives during the latch raises
                // the flag again for the next tick.
                mFrameAvailable = false;
                // Latches the most recent buffer, so frames queued between ticks are skipped.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTexMatrix);
                mHasFrame = true;
            }
            if (mHasFrame || mCut) {
                // Cleared here, so one cutScreen call yields one draw.
                mCut = false;
                draw();
                if (mCallBack != null) {
                    mCallBack.onUpdate();
                }
            }
        }
        // Release runs on the loop's thread, where the context is current.
        release();
    }

    public void stop() {
        // The loop finishes its current tick, then releases everything, and start returns.
        mRunning = false;
    }

    /**
     * Takes the screen as it is now on the next tick, even before the display has drawn a frame.
     */
    public void cutScreen() {
        mCut = true;
    }

    private void draw() {
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        AFilter.drawQuad(mProgram, mQuad);
        // Stamps the time of drawing rather than the screen's own timestamp, so a repeated frame
        // still gets a new, later time for the encoder.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, System.nanoTime());
        EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    private void release() {
        // The Surface is released before its SurfaceTexture, then EGL is unbound and torn down.
        // After this the object cannot be started again.
        mDecodeSurface.release();
        mSurfaceTexture.release();
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglTerminate(mDisplay);
    }
}
