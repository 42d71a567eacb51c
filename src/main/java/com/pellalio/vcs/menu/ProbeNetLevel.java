package com.pellalio.vcs.menu;

/**
 * Ordered from best to worst. ERROR means the link dropped while connecting.
 */
public enum ProbeNetLevel {
    GOOD,//网络好状态
    POOR,//网络次好状态
    BAD,//网络坏状态
    TERRIBLE,//更糟
    ERROR//当前网络在连接过程中断开状态
}
