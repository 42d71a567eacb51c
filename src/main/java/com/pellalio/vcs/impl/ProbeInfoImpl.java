/*
 * Single-method callback that receives network probe information as a string.
 */
package com.pellalio.vcs.impl;

/**
 * 获取网络探测信息
 */
public interface ProbeInfoImpl {
    void info(String info);
}
