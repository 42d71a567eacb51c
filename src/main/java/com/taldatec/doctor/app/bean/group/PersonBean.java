package com.taldatec.doctor.app.bean.group;

/**
 * A contact. letter is the index letter of the name; the list comes sorted by it.
 */
public class PersonBean {
    private String id;
    private String username;
    private String avatar;
    private String letter;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLetter() {
        return letter;
    }
}
