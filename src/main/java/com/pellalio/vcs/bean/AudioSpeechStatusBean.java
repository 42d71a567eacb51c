package com.pellalio.vcs.bean;

/**
 * The engine's speech event {"status":0|1}; 1 means the local user is speaking.
 */
public class AudioSpeechStatusBean {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
