package com.taldatec.doctor.app.bean.group;

/**
 * A group member. friend is not sent by the server: the member list sets it from the friend ids.
 */
public class GroupPersonData {
    private String id;
    private String username;
    private String avatar;
    private boolean friend;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }
}
