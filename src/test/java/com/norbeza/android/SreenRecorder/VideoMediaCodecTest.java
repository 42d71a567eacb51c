/*
 * Checks VideoMediaCodec in two ways. First, prepare is expected to configure its encoder from the
 * size and encode settings given beforehand. Second, the frame polling that getBuffer starts must
 * never hand the listener a null frame while no key frame has been produced.
 */
package com.norbeza.android.SreenRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.taldatec.doctor.app.TestHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(TestHost.Runner.class)
public class VideoMediaCodecTest {

    @Test
    public void prepareConfiguresTheEncoderWithTheStoredSettings() {
        VideoMediaCodec codec = new VideoMediaCodec();
        codec.setEncoderSize(640, 360);
        // Read against the assertions: bitrate 800000, frame rate 15 and key-frame interval 3.
        codec.setEncodeInfo(800000, 15, 3);
        codec.prepare();
        MediaFormat format = codec.mEncoder.getInputFormat();
        assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(800000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(15, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        codec.release();
    }

    @Test
    public void noFrameIsResentBeforeTheFirstKeyFrame() throws InterruptedException {
        VideoMediaCodec codec = new VideoMediaCodec();
        // Prepared with no size or settings set, and nothing is ever fed to the encoder, so no key
        // frame can appear.
        codec.prepare();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        codec.setEncoderListener((data, width, height, pts) -> frames.add(data));
        codec.getBuffer();
        Thread.sleep(800); // more than eight empty polls, 50 ms apart
        codec.release();
        // The test passes even if no frame arrives at all; only a null entry fails it.
        assertFalse(frames.contains(null));
    }
}
