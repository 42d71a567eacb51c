/*
 * Checks CalculateUtil's two ratings. calcNetLevel rates a single upload sample from its delay and
 * loss rate. cal rates a stream of downstream samples and answers UNDEFINED between ratings.
 */
package com.pellalio.vcs.util;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.pellalio.vcs.bean.UploadInfoBean;
import com.pellalio.vcs.impl.DownstreamLevelImpl;
import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TestHost.Runner.class)
public class CalculateUtilTest {

    /**
     * Builds an upload sample with only delay and loss rate set; the loss rate is a string and may
     * be null.
     */
    private static UploadInfoBean.UploadBean upload(int delay, String lossRate) {
        UploadInfoBean.UploadBean bean = new UploadInfoBean.UploadBean();
        bean.setDelay(delay);
        bean.setLoss_r(lossRate);
        return bean;
    }

    @Test
    public void netLevelIsTheWorseOfDelayAndLoss() {
        // Pins the sandbox's SDK level, so a change in the runner's configuration shows up here
        // first.
        assertEquals(35, Build.VERSION.SDK_INT);
        CalculateUtil util = new CalculateUtil();
        // A null loss rate still yields a level (4 at 60 ms), and a negative delay with zero loss
        // yields 0.
        assertEquals(2, util.calcNetLevel(upload(100, "0.1")));
        assertEquals(4, util.calcNetLevel(upload(60, null)));
        assertEquals(0, util.calcNetLevel(upload(-1, "0")));
        assertEquals(1, util.calcNetLevel(upload(301, "0.01")));
    }

    @Test
    public void downstreamLevelWaitsForAFullWindow() {
        CalculateUtil util = new CalculateUtil();
        // The first sample is rated at once, and calls 2 through 7 (six loop passes) answer
        // UNDEFINED.
        assertEquals(DownstreamLevelImpl.MIDDLE, util.cal(10));
        for (int i = 2; i < 8; i++) {
            assertEquals(DownstreamLevelImpl.UNDEFINED, util.cal(10));
        }
        // steady samples: both gear sets are equally calm and the original gears win the tie
        assertEquals(DownstreamLevelImpl.MIDDLE, util.cal(10));
        // After the eighth call's rating, the ninth answers UNDEFINED again, and a drop to 3 on
        // the tenth rates GOOD.
        assertEquals(DownstreamLevelImpl.UNDEFINED, util.cal(10));
        assertEquals(DownstreamLevelImpl.GOOD, util.cal(3));
    }
}
