/*
 * Serializable holder for a list of AudioStatusBean items; when none is set, the getter returns a
 * new empty list that is not stored back.
 */
package com.pellalio.vcs.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class AudioInfoBean implements Serializable {
    private ArrayList<AudioStatusBean> audioInfo;

    public ArrayList<AudioStatusBean> getAudioInfo() {
        return audioInfo == null ? new ArrayList<>() : audioInfo;
    }

    public void setAudioInfo(ArrayList<AudioStatusBean> audioInfo) {
        this.audioInfo = audioInfo;
    }
}
