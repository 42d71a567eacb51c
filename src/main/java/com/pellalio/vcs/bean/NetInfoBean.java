/*
 * Mutable holder for three network status flags and a delay value.
 */
package com.pellalio.vcs.bean;

public class NetInfoBean {
    public boolean network;//网络状态
    public boolean meetingNetwork;//接入服务器是否正常
    public boolean streamNetwork;//流服务器是否正常
    public int delay;
}
