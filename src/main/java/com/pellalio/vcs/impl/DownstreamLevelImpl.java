package com.pellalio.vcs.impl;

/**
 * UNDEFINED matches the -1 that CalculateUtil.cal returns while it is still collecting samples.
 */
public interface DownstreamLevelImpl {
    int UNDEFINED = -1;
    int GOOD = 0;
    int MIDDLE = 1;
    int BAD = 2;
    int VERY_BAD = 3;

    /**
     * 下行质量
     *
     * @param level 0：良好
     *              1：中等
     *              2：较差
     *              3：很差
     */
    void onDownstreamLevel(int level);

    /**
     * 平均丢包率
     *
     * @param averageLrd 平均丢包率
     */
    void onAverageLrd(float averageLrd);
}
