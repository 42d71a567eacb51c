package com.pellalio.vcs.bean;

import java.io.Serializable;

/**
 * The audio level of one stream, as the engine reports it in {"audioInfo":[{streamId, power, db}]}.
 */
public class AudioStatusBean implements Serializable {
    private int streamId;
    private int power;
    private int db;

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getDb() {
        return db;
    }

    public void setDb(int db) {
        this.db = db;
    }
}
