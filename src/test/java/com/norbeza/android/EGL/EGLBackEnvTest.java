/*
 * Checks that a filter set on an offscreen EGL environment is first created with a GL program and
 * then told the environment's size, in that order, once input arrives.
 */
package com.norbeza.android.EGL;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.taldatec.doctor.app.TestHost;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class EGLBackEnvTest {

    @Test
    public void aFilterIsBuiltOnTheOffscreenContextAndSizedToIt() {
        EGLBackEnv env = new EGLBackEnv(320, 240);
        List<String> seen = new ArrayList<>();
        env.setFilter(new AFilter() {
            @Override
            protected void onCreate() {
                // mProgram above zero means a GL program existed on the offscreen context when
                // onCreate ran.
                seen.add("program " + (mProgram > 0));
            }

            @Override
            protected void onSizeChanged(int width, int height) {
                seen.add(width + "x" + height);
            }
        });
        env.setContext(null);
        // A 320x240 frame in a 4:2:0 layout takes 320*240*3/2 = 115200 bytes.
        env.setInput(new byte[320 * 240 * 3 / 2], 320, 240);
        env.destroy();
        assertEquals(List.of("program true", "320x240"), seen);
    }
}
