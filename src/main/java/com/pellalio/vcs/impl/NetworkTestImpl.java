package com.pellalio.vcs.impl;

import com.pellalio.vcs.bean.NetInfoBean;
import com.pellalio.vcs.bean.ProbeInfoBean;

/**
 * complete delivers both probe results together with the overall network state.
 */
public interface NetworkTestImpl {
    void start();

    /**
     * 两个服务器都检测完毕，结果回调
     *
     * @param upInfo   上行探测信息
     * @param downInfo 下行探测信息
     */
    void complete(ProbeInfoBean upInfo, ProbeInfoBean downInfo, NetInfoBean netInfo);
}
