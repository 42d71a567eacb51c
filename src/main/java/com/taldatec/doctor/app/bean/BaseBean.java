package com.taldatec.doctor.app.bean;

/**
 * Every REST answer carries a code; the other beans add their data to it.
 */
public class BaseBean {
    private int code;

    public int getCode() {
        return code;
    }
}
