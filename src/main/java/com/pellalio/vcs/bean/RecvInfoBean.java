/*
 * Serializable wrapper for a list of per-link receive statistics. When none is set, getRecvinfo
 * returns a new empty list that is not stored, so additions to that result are lost. Each RecvBean
 * holds an int link id and two double values, lrd and lrl, with plain accessors.
 */
package com.pellalio.vcs.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecvInfoBean implements Serializable {
    private List<RecvBean> recvinfo;

    public List<RecvBean> getRecvinfo() {
        return recvinfo == null ? new ArrayList<>() : recvinfo;
    }

    public void setRecvinfo(List<RecvBean> recvinfo) {
        this.recvinfo = recvinfo;
    }

    public static class RecvBean {
        private int linkid;
        private double lrd;
        private double lrl;

        public double getLrl() {
            return lrl;
        }

        public void setLrl(double lrl) {
            this.lrl = lrl;
        }

        public int getLinkid() {
            return linkid;
        }

        public void setLinkid(int linkid) {
            this.linkid = linkid;
        }

        public double getLrd() {
            return lrd;
        }

        public void setLrd(double lrd) {
            this.lrd = lrd;
        }
    }
}
