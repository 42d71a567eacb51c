package com.norbeza.android.ikPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.taldatec.doctor.app.TestHost;

import java.lang.reflect.Field;

/**
 * Under Robolectric GLES20 calls do nothing and EGL10 can't load (EGLImpl has no native), so no
 * GL thread can start (FlutterPlayerView, which starts one when built, can't be built at all): the
 * tests do the GL thread's part (surface created, changed, draw a frame) and check what DrawHelper
 * uploads and where it puts the quad, up to the GL calls.
 */
@RunWith(TestHost.Runner.class)
public class PlayerViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final byte[] y = filled(640 * 360, 1), u = filled(640 * 360 / 4, 2), v = filled(640 * 360 / 4, 3);

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        java.util.Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static DrawHelper drawn(GLESRendererImpl renderer) throws Exception {
        renderer.onSurfaceCreated();
        renderer.onSurfaceChanged(1000, 1000);
        Field field = GLESRendererImpl.class.getDeclaredField("mDrawHelper");
        field.setAccessible(true);
        return (DrawHelper) field.get(renderer);
    }

    @Test
    public void surfaceViewDrawsAnI420FrameCenteredInside() throws Exception {
        VcsPlayerGlSurfaceView view = new VcsPlayerGlSurfaceView(activity);
        DrawHelper helper = drawn(view.renerer);
        view.update(y, u, v, 640, 360);
        view.renerer.onDrawFrame();
        assertArrayEquals(new byte[][]{y, u, v}, helper.mPlanes);
        // 16:9 across a square view: full width, 0.5625 of the height; first row at the top
        assertArrayEquals(new float[]{-1, -0.5625f, 0, 1, 1, -0.5625f, 1, 1, -1, 0.5625f, 0, 0, 1, 0.5625f, 1, 0},
                helper.mVertices, 1e-6f);
        view.cleanpixels();
        assertNull(helper.mPlanes);
    }

    @Test
    public void surfaceViewDragMovesThePictureUnderMyControl() throws Exception {
        VcsPlayerGlSurfaceView view = new VcsPlayerGlSurfaceView(activity);
        DrawHelper helper = drawn(view.renerer);
        view.layout(0, 0, 1000, 1000);
        view.useMyControl(true);
        view.openViewZoomAndMove(true);
        view.update(y, u, v, 640, 360);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 750, 500, 0));
        view.renerer.onDrawFrame();
        // a quarter of the width to the right is half a GL unit
        assertEquals(-0.5f, helper.mVertices[0], 1e-6f);
    }

    @Test
    public void frontCameraFrameIsTurnedAndMirrored() throws Exception {
        VcsPlayerGlTextureView view = new VcsPlayerGlTextureView(activity);
        DrawHelper helper = drawn(view.renerer);
        byte[] nv21 = new byte[640 * 360 * 3 / 2];
        for (int i = 640 * 360; i < nv21.length; i++) {
            nv21[i] = (byte) (i % 2 == 0 ? 3 : 2); // V, U
        }
        view.update(640, 360, nv21.length);
        view.update(nv21, nv21.length);
        view.setLANDSCAPE(90);
        view.setCameraId(1);
        view.renerer.onDrawFrame();
        assertArrayEquals(new byte[][]{new byte[640 * 360], u, v}, helper.mPlanes);
        // a quarter turn makes it 9:16; mirrored and turned is a transpose: the top right shows the
        // frame's bottom left
        assertArrayEquals(new float[]{-0.5625f, -1, 1, 0, 0.5625f, -1, 1, 1, -0.5625f, 1, 0, 0, 0.5625f, 1, 0, 1},
                helper.mVertices, 1e-6f);
    }

    @Test
    public void landscapeSetBeforeTheSurfaceReachesItsDrawHelper() throws Exception {
        GLESRendererImpl renderer = new GLESRendererImpl();
        renderer.setLANDSCAPE(false);
        DrawHelper helper = drawn(renderer);
        renderer.update(640, 360, 640 * 360 * 3 / 2);
        Field landscape = DrawHelper.class.getDeclaredField("mLandscape");
        landscape.setAccessible(true);
        assertFalse(landscape.getBoolean(helper));
    }
}
