package com.norbeza.android.ikPlayer;

import android.opengl.GLES20;

import com.norbeza.android.EGL.AFilter;
import com.norbeza.android.VCS_EVENT_TYPE;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws YUV frames with GLES 2: I420 planes, or an NV21 camera frame whose size came through
 * setDataSize. Feeds and settings may come from any thread and are only stored; onDrawSelf, on the
 * GL thread, uploads the latest frame as three luminance textures and draws it where the scale
 * type, rotation, flips, front-camera mirror, zoom and move put it.
 */
class DrawHelper {
    private static final String FRAGMENT =
            "precision mediump float;\n" +
            "varying vec2 vCoord;\n" +
            "uniform sampler2D uY;\n" +
            "uniform sampler2D uU;\n" +
            "uniform sampler2D uV;\n" +
            "void main() {\n" +
            "  float y = texture2D(uY, vCoord).r;\n" +
            "  float u = texture2D(uU, vCoord).r - 0.5;\n" +
            "  float v = texture2D(uV, vCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";
    private static final String[] SAMPLERS = {"uY", "uU", "uV"};

    private int mProgram = 0;
    private final int[] mTextures = new int[3];
    // the latest frame, I420
    byte[][] mPlanes;
    int mFrameW, mFrameH;
    // the size of the packed frames fed by feedData(data, length)
    private int mDataW, mDataH;
    private int mViewW = 1, mViewH = 1;
    private int mScaleType = VCS_EVENT_TYPE.CENTERINSIDE;
    private int mCameraId = 0;
    private int mRotation = 0;
    private boolean mFlipX, mFlipY, mLandscape = true, mCustom, mCtrl;
    private float mScale = 1f, mOffX, mOffY;
    // (x, y, s, t) of the quad last drawn, as a triangle strip: bottom left, bottom right, top left, top right
    float[] mVertices;

    public synchronized void onSurfaceChanged(int width, int height) {
        setViewSize(width, height);
    }

    public synchronized void setViewSize(int width, int height) {
        mViewW = Math.max(1, width);
        mViewH = Math.max(1, height);
    }

    public synchronized void setDataSize(int width, int height, int size) {
        mDataW = width;
        mDataH = height;
    }

    public synchronized void feedData(byte[] y, byte[] u, byte[] v, int stride, int height) {
        int q = stride / 2 * (height / 2);
        if (y.length < stride * height || u.length < q || v.length < q) {
            return;
        }
        mPlanes = new byte[][]{copy(y, stride * height), copy(u, q), copy(v, q)};
        mFrameW = stride;
        mFrameH = height;
    }

    /**
     * An NV21 frame of the size given to setDataSize: Y, then V and U interleaved.
     */
    public synchronized void feedData(byte[] data, int length) {
        int ySize = mDataW * mDataH, q = ySize / 4;
        if (ySize == 0 || length < ySize + 2 * q || data.length < length) {
            return;
        }
        byte[] u = new byte[q], v = new byte[q];
        for (int i = 0; i < q; i++) {
            v[i] = data[ySize + 2 * i];
            u[i] = data[ySize + 2 * i + 1];
        }
        mPlanes = new byte[][]{copy(data, ySize), u, v};
        mFrameW = mDataW;
        mFrameH = mDataH;
    }

    /**
     * Drops the frame, so the view is drawn black.
     */
    public synchronized void mfeedData() {
        mPlanes = null;
    }

    public synchronized void setScaleType(int scaleType) {
        mScaleType = scaleType;
    }

    /**
     * Camera 1, the front one, is drawn mirrored.
     */
    public synchronized void setCameraId(int cameraId) {
        mCameraId = cameraId;
    }

    /**
     * Clockwise, in degrees.
     */
    public synchronized void setDisplayRotation(int degrees) {
        mRotation = degrees;
    }

    public synchronized void setrotate(int degrees) {
        mRotation = degrees;
    }

    public synchronized void setflip(boolean x, boolean y) {
        mFlipX = x;
        mFlipY = y;
    }

    public synchronized void setLANDSCAPE(boolean landscape) {
        mLandscape = landscape;
    }

    /**
     * With a custom view the picture fills the view and only zoom and move place it.
     */
    public synchronized void useCustomeView(boolean custom) {
        mCustom = custom;
    }

    /**
     * Zoom and move act only while this is open.
     */
    public synchronized void openctrl(boolean open) {
        mCtrl = open;
    }

    /**
     * Offsets in GL units, where the view is 2 wide and 2 high.
     */
    public synchronized void move(float dx, float dy) {
        if (mCtrl) {
            mOffX += dx;
            mOffY += dy;
        }
    }

    public synchronized void zoom(float factor) {
        if (mCtrl) {
            mScale *= factor;
        }
    }

    public synchronized void mdirectZoom(float scale) {
        mScale = scale;
    }

    public synchronized float mgetCurrentScale() {
        return mScale;
    }

    public void onDrawSelf() {
        if (mProgram == 0) {
            mProgram = AFilter.createProgram(AFilter.VERTEX, FRAGMENT);
            GLES20.glGenTextures(3, mTextures, 0);
        }
        byte[][] planes;
        int w, h;
        FloatBuffer quad;
        synchronized (this) {
            GLES20.glViewport(0, 0, mViewW, mViewH);
            planes = mPlanes;
            w = mFrameW;
            h = mFrameH;
            quad = planes == null ? null : AFilter.floats(mVertices = vertices());
        }
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (planes == null) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            int pw = i == 0 ? w : w / 2, ph = i == 0 ? h : h / 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, SAMPLERS[i]), i);
        }
        AFilter.drawQuad(mProgram, quad);
    }

    /**
     * The frame's place in the view: its half width and height by the scale type (a quarter turn
     * swaps the frame's sides), times the zoom, moved by the offsets; and the texture corner each
     * screen corner shows, after the flips, the mirror and the rotation.
     */
    private float[] vertices() {
        boolean turned = mRotation % 180 != 0;
        float fw = turned ? mFrameH : mFrameW, fh = turned ? mFrameW : mFrameH;
        float ratio = Math.min(mViewW / fw, mViewH / fh);
        if (mScaleType == VCS_EVENT_TYPE.CENTERCROP) {
            ratio = Math.max(mViewW / fw, mViewH / fh);
        }
        float sx = fw * ratio / mViewW, sy = fh * ratio / mViewH, cx = 0, cy = 0;
        if (mCustom || mScaleType == VCS_EVENT_TYPE.FITXY) {
            sx = sy = 1;
        } else if (mScaleType == VCS_EVENT_TYPE.FITSTART) {
            cx = sx - 1;
            cy = 1 - sy;
        } else if (mScaleType == VCS_EVENT_TYPE.FITEND) {
            cx = 1 - sx;
            cy = sy - 1;
        }
        sx *= mScale;
        sy *= mScale;
        cx += mOffX;
        cy += mOffY;
        // screen corners as (u, v) from the top left, in strip order
        float[][] corners = {{0, 1}, {1, 1}, {0, 0}, {1, 0}};
        float[] out = new float[16];
        for (int i = 0; i < 4; i++) {
            float u = corners[i][0], v = corners[i][1];
            out[i * 4] = cx + (2 * u - 1) * sx;
            out[i * 4 + 1] = cy + (1 - 2 * v) * sy;
            if (mFlipX != (mCameraId == 1)) {
                u = 1 - u;
            }
            if (mFlipY) {
                v = 1 - v;
            }
            // each clockwise quarter turn shows the frame's left column along the top
            for (int turn = ((mRotation / 90) % 4 + 4) % 4; turn > 0; turn--) {
                float t = u;
                u = v;
                v = 1 - t;
            }
            out[i * 4 + 2] = u;
            out[i * 4 + 3] = v;
        }
        return out;
    }

    private static byte[] copy(byte[] src, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, 0, out, 0, length);
        return out;
    }
}
