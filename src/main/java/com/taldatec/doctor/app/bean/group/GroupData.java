package com.taldatec.doctor.app.bean.group;

/**
 * A group of the group list; account_id is the owner's account.
 */
public class GroupData {
    private String id;
    private String name;
    private String account_id;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccount_id() {
        return account_id;
    }
}
