/*
 * Grades network quality from loss and delay figures. cal maps each average loss value to a
 * DownstreamLevelImpl level using two threshold sets and keeps a rolling history of both results.
 * Once it has enough history, it reports the level from whichever set fluctuated less.
 * calcNetLevel scores an UploadBean's delay and loss rate on a 1 to 4 scale and returns the lower
 * score. History lives in the instance, so each stream of samples needs its own instance.
 */
package com.pellalio.vcs.util;

import android.util.Log;

import com.pellalio.vcs.bean.UploadInfoBean;
import com.pellalio.vcs.impl.DownstreamLevelImpl;

import java.util.ArrayList;
import java.util.List;

public class CalculateUtil {
    private static final float DELTA = 6;

    private static final int LIST_CALCULATE_SIZE = 8;
    /**
     * Thresholds are 6, 16 and 26 for the first set and 12, 22 and 32 for the second. The fields
     * are public and not final, so changing them at runtime shifts the bands.
     */
    public static int GEAR_0 = 0 + (int) DELTA;
    public static int GEAR_1 = 10 + (int) DELTA;
    public static int GEAR_2 = 20 + (int) DELTA;

    public static int GEAR_3 = 0 + 12;
    public static int GEAR_4 = 10 + 12;
    public static int GEAR_5 = 20 + 12;

    List<Integer> originLevels = new ArrayList<>();
    List<Integer> deltaLevels = new ArrayList<>();

    private boolean log;

    public void enableLog(boolean log) {
        this.log = log;
    }

    /**
     * The first call returns the first-set level directly, and calls that hold 2 to 7 samples
     * return UNDEFINED. At 8 samples the result is picked and the two oldest samples are dropped,
     * leaving 6. After that, a level comes out on every second call. For 10, the first set gives
     * MIDDLE (6 ≤ 10 < 16) and the second gives GOOD (10 < 12).
     */
    public int cal(float averageLrd) {
        int originIntervalValue = getOriginIntervalValue(averageLrd);
        int deltaIntervalValue = getDeltaIntervalValue(averageLrd, DELTA);
        if (log) {
            Log.e("RoomClient", "onDownstreamLevel:区间一：" + originIntervalValue + "   区间二：" + deltaIntervalValue);
        }
        originLevels.add(originIntervalValue);
        deltaLevels.add(deltaIntervalValue);
        if (originLevels.size() == 1) return originIntervalValue;
        if (originLevels.size() >= LIST_CALCULATE_SIZE) {
            // 取两组区间中波动较小的一组的结果
            int originDispersion = calculateDispersion(originLevels);
            int deltaDispersion = calculateDispersion(deltaLevels);
            originLevels.remove(0);
            deltaLevels.remove(0);
            originLevels.remove(0);
            deltaLevels.remove(0);
            // When the dispersions tie, the first set wins.
            return originDispersion <= deltaDispersion ? originIntervalValue : deltaIntervalValue;
        } else {
            return DownstreamLevelImpl.UNDEFINED;
        }
    }

    private int getOriginIntervalValue(float averageLrd) {
        if (averageLrd < GEAR_0) {
            return DownstreamLevelImpl.GOOD;
        } else if (averageLrd < GEAR_1) {
            return DownstreamLevelImpl.MIDDLE;
        } else if (averageLrd < GEAR_2) {
            return DownstreamLevelImpl.BAD;
        } else {
            return DownstreamLevelImpl.VERY_BAD;
        }

    }

    private int getDeltaIntervalValue(float averageLrd, float delta) {
        if (averageLrd < GEAR_3) {
            return DownstreamLevelImpl.GOOD;
        } else if (averageLrd < GEAR_4) {
            return DownstreamLevelImpl.MIDDLE;
        } else if (averageLrd < GEAR_5) {
            return DownstreamLevelImpl.BAD;
        } else {
            return DownstreamLevelImpl.VERY_BAD;
        }
    }

    /**
     * Sums the absolute differences between neighbouring values: [0,1,1,3] gives 1+0+2 = 3, and a
     * list of fewer than two values gives 0.
     */
    private int calculateDispersion(List<Integer> list) {
        int winDispersion = 0;
        for (int i = 1, j = 0; i < list.size(); i++, j++) {
            winDispersion += Math.abs(list.get(i) - list.get(j));
        }
        return winDispersion;
    }

    public int calcNetLevel(UploadInfoBean.UploadBean bean) {
        int averageBufferLength = bean.getDelay();
        // An empty loss value reaches this line as "-1", which scores 4. A non-numeric string
        // throws NumberFormatException here.
        double averageLossRate = Double.parseDouble(bean.getLoss_r());
        int level1, level2;
        // A negative delay scores 0, which forces the result to 0. Delay 0–60 scores 4, 61–120
        // scores 3, 121–300 scores 2, and above 300 scores 1. For example, delay 90 with loss 0.1
        // scores 3 and 2, so the result is 2.
        if (averageBufferLength < 0) {
            level1 = 0;
        } else if (averageBufferLength <= 60) {
            level1 = 4;
        } else if (averageBufferLength <= 120) {
            level1 = 3;
        } else if (averageBufferLength <= 300) {
            level1 = 2;
        } else {
            level1 = 1;
        }
        if (averageLossRate <= 0.03) {
            level2 = 4;
        } else if (0.03 < averageLossRate && averageLossRate <= 0.08) {
            level2 = 3;
        } else if (0.08 < averageLossRate && averageLossRate <= 0.15) {
            level2 = 2;
        } else {
            level2 = 1;
        }
        return Math.min(level1, level2);
    }
}
