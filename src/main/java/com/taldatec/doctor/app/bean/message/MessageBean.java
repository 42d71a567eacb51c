package com.taldatec.doctor.app.bean.message;

/**
 * A history message; created_at is in seconds, type 0/1 text, 2 picture.
 */
public class MessageBean {
    private long created_at;
    private String message;
    private int type;
    private String src_id;

    public long getCreated_at() {
        return created_at;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public String getSrc_id() {
        return src_id;
    }
}
