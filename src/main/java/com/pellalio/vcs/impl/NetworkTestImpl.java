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
     * @param serverInfo 服务器信息
     * @param mediaInfo  媒体服务器信息
     */
    void complete(ProbeInfoBean serverInfo, ProbeInfoBean mediaInfo, NetInfoBean knobaidu);
}
