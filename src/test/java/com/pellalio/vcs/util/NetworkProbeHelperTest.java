package com.pellalio.vcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pellalio.vcs.bean.NetInfoBean;
import com.pellalio.vcs.bean.ProbeInfoBean;
import com.pellalio.vcs.impl.NetworkTestImpl;
import com.pellalio.vcs.menu.ProbeNetLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.taldatec.doctor.app.TestHost;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class NetworkProbeHelperTest {

    @Test
    public void aTestWithoutMeetingEndsInCompleteWithMeasuredFigures() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> done = new ArrayList<>();
        NetworkProbeHelper helper = NetworkProbeHelper.getInstance();
        helper.initWithoutMeeting(activity, "127.0.0.1", 9000);
        helper.setNetworkTestListener(new NetworkTestImpl() {
            @Override
            public void start() {
            }

            @Override
            public void complete(ProbeInfoBean up, ProbeInfoBean down, NetInfoBean net) {
                done.add(up);
                done.add(down);
                done.add(net);
            }
        });
        // The expected packet counts follow from these rates: 512 × 1024 bits/s × 10 s is 655,360
        // bytes, which over 1200-byte packets is 546.1, and 547 rounded up; 1024 gives 1092.3, so
        // 1093.
        helper.startNetworkTest(512, 1024, 10, 0);
        // Polls at most 500 times at 10 ms, about five seconds; if complete never runs, done stays
        // empty and done.get(0) throws.
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ProbeInfoBean up = (ProbeInfoBean) done.get(0), down = (ProbeInfoBean) done.get(1);
        NetInfoBean net = (NetInfoBean) done.get(2);
        // 512 kbit/s for 10 s in 1200-byte packets up, twice that down
        assertEquals(547, up.recv);
        assertEquals(1093, down.recv);
        // Over loopback, no packet may be lost or missing in either direction.
        assertEquals(0, up.lost + up.miss + down.lost + down.miss);
        assertTrue(up.speed > 0 && down.speed > 0 && up.delay > 0);
        // Started without a meeting, the meeting network flag must be false while both other flags
        // are true.
        assertTrue(net.network && net.streamNetwork && !net.meetingNetwork);
        assertEquals(ProbeNetLevel.GOOD, up.probeNetLevel);
        helper.release();
    }
}
