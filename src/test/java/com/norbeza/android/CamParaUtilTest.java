/*
 * Checks the camera size pickers in CamParaUtil against lists of fake sizes. One picker is
 * expected to keep the requested aspect ratio ahead of nearness in pixels. The other takes only
 * 16:9 or 4:3 sizes and returns the given fallback when no size fits.
 */
package com.norbeza.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.taldatec.doctor.app.TestHost;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class CamParaUtilTest {

    /**
     * Camera.Size is an inner class that needs an enclosing Camera, so Robolectric's Shadow builds
     * one without hardware; arguments go in width, height pairs, so sizes(640, 480) gives one
     * 640x480 size.
     */
    private static List<Camera.Size> sizes(int... wh) {
        Camera camera = Shadow.newInstanceOf(Camera.class);
        List<Camera.Size> list = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) {
            list.add(camera.new Size(wh[i], wh[i + 1]));
        }
        return list;
    }

    @Test
    public void previewSizeKeepsTheRequestedAspectRatio() {
        // 1280x960 is nearer by pixels, but 4:3; the 16:9 size wins
        assertEquals(new Point(1920, 1080),
                CamParaUtil.findBestPreviewSizeValue(sizes(640, 480, 1280, 960, 1920, 1080), new Point(1280, 720)));
        assertEquals(new Point(1280, 720), CamParaUtil.findBestPreviewSizeValue(sizes(1280, 720, 640, 480), new Point(1280, 720)));
        // No 16:9 size is offered for the 1920x1080 request, and the expected answer is 1280x720,
        // a size that is not in the list.
        assertEquals(new Point(1280, 720), CamParaUtil.findBestPreviewSizeValue(sizes(640, 480, 800, 600), new Point(1920, 1080)));
    }

    @Test
    public void bestResolutionTakesOnly16to9Or4to3() {
        Camera.Size fallback = sizes(320, 240).get(0);
        assertEquals(new Point(1280, 720),
                CamParaUtil.getBestCameraResolution(sizes(1200, 700, 1280, 720, 640, 480), new Point(1200, 700), fallback));
        // A 1:1 size fits neither ratio, so the fallback's 320x240 comes back.
        assertEquals(new Point(320, 240), CamParaUtil.getBestCameraResolution(sizes(1000, 1000), new Point(1280, 720), fallback));
    }
}
