/*
 * Serializable envelope for an MQTT broadcast, with id, type and cmd strings and a CastBean
 * payload. The String getters return "" for null, while getData returns the payload as stored,
 * which may be null.
 */
package com.pellalio.vcs.bean;

import java.io.Serializable;

/**
 * mqtt广播
 */
public class CastWrapperBean implements Serializable {
    private String id;
    private String type;
    private String cmd;

    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCmd() {
        return cmd == null ? "" : cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public CastBean getData() {
        return data;
    }

    public void setData(CastBean data) {
        this.data = data;
    }

    private CastBean data;

}
