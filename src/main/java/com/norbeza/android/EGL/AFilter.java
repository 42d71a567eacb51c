/*
 * Uploads the Y plane of an NV21 frame into a luminance texture and draws it as gray, and offers
 * static GL helpers that MyEGLRender also uses. create() must run first with a GLES 2 context
 * current: it links the program, makes the texture and then calls the subclass's onCreate. setSize
 * stores the viewport size before calling onSizeChanged. On every call, draw re-uploads the
 * texture, sets the uniform and hands the shared quad to drawQuad. floats turns vertex arrays into
 * direct native-order buffers, which drawQuad reads with a 16-byte stride.
 */
package com.norbeza.android.EGL;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GLES 2 filter that draws the Y plane of an NV21 frame over the whole current surface, so the
 * picture comes out gray. Subclasses hook in when the program is built and when the size changes.
 * All calls run on the thread where the EGL context is current.
 */
public abstract class AFilter {
    /**
     * Passes each quad vertex's position straight through and forwards its texture coordinate; it
     * uses the aPosition and aCoord names that drawQuad looks up.
     */
    public static final String VERTEX =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aCoord;\n" +
            "varying vec2 vCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vCoord = aCoord;\n" +
            "}\n";
    /**
     * A GL_LUMINANCE texture repeats each byte into r, g and b, so reading r alone and spreading
     * it over all three channels with alpha 1 gives gray.
     */
    private static final String FRAGMENT =
            "precision mediump float;\n" +
            "varying vec2 vCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = vec4(vec3(texture2D(uTexture, vCoord).r), 1.0);\n" +
            "}\n";
    /**
     * A full-surface quad as a triangle strip, with the frame's first row at the top.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    protected Context mContext;
    /**
     * 0 until create() has run.
     */
    protected int mProgram;
    protected int mWidth, mHeight;
    /**
     * Named in create and filled again with each frame's Y plane in draw.
     */
    private int mTexture;
    /**
     * Built once from QUAD. drawQuad moves its position, so each draw rewinds it first.
     */
    private final FloatBuffer mQuad = floats(QUAD);

    protected abstract void onCreate();

    protected abstract void onSizeChanged(int width, int height);

    public void create() {
        mProgram = createProgram(VERTEX, FRAGMENT);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        onCreate();
    }

    /**
     * Only stores the size, which draw uses for the viewport. A draw before any setSize gets a 0 x
     * 0 viewport, because both fields start at 0.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        onSizeChanged(width, height);
    }

    public void setUp(Context context) {
        mContext = context;
    }

    /**
     * width and height are the frame's size, not the viewport's. nv21 must hold at least
     * width*height bytes, and the wrap length leaves out any chroma that follows.
     */
    public void draw(byte[] nv21, int width, int height) {
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // GLES 2 samples a non-power-of-two texture only with a non-mipmap min filter and clamped
        // wrap, which these three lines set.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Rows are one byte per pixel and need not be 4-byte aligned. With the default alignment
        // of 4, a width of 638 would skew every row.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The whole texture is specified again on each frame, so the frame size may change between
        // calls. For example, a 640x480 frame reads 307200 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, 0, width * height));
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        drawQuad(mProgram, mQuad);
    }

    /**
     * Draws a triangle strip of (x, y, s, t) vertices through aPosition and aCoord.
     */
    public static void drawQuad(int program, FloatBuffer quad) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        // Each vertex is four floats, 16 bytes: x and y start at float 0, and s and t start at
        // float 2, both with the same stride.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coord);
        // The vertex count is the capacity over four floats, so QUAD's 16 floats give 4 strip
        // vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quad.capacity() / 4);
        // Disabling the arrays afterwards leaves none enabled for the next program that draws.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    public static FloatBuffer floats(float[] values) {
        // GL reads the buffer from native code, so it must be direct and in native byte order,
        // with 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to the start so readers begin at the first float.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Every call compiles two new shaders and links a new program; the caller keeps the returned
     * name.
     */
    public static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
