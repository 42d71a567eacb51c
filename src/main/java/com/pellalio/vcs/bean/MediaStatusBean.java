package com.pellalio.vcs.bean;

import java.io.Serializable;

/**
 * What this client receives of one stream: its audio, its video. A stream that joins receives
 * both until a picker says otherwise.
 */
public class MediaStatusBean implements Serializable {
    private boolean audio = true;
    private boolean video = true;

    public MediaStatusBean() {
    }

    public MediaStatusBean(boolean audio, boolean video) {
        this.audio = audio;
        this.video = video;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
