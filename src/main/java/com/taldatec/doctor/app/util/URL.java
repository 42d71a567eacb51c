/*
 * Holds the REST endpoint paths as string constants; request code passes each one to
 * OKHttpNetManager as its url.
 */
package com.taldatec.doctor.app.util;

/**
 * Paths of the REST API. OKHttpNetManager sends them to the server of R.string.rest_base_url.
 */
public class URL {
    /**
     * Each path starts with a slash, so resolving it against rest_base_url replaces any path in
     * the base URL rather than appending to it. For example, with a base ending in /api/, login
     * still goes to /vcs/login.
     */
    public static final String login = "/vcs/login";
    public static final String friendList = "/vcs/friend/list";
    public static final String addFriend = "/vcs/friend/add";
    public static final String groupList = "/vcs/group/list";
    public static final String createGroup = "/vcs/group/create";
    public static final String getGroupPerson = "/vcs/group/members";
    public static final String modifyGroupName = "/vcs/group/rename";
    public static final String quitGroup = "/vcs/group/quit";
    public static final String dissolveGroup = "/vcs/group/dissolve";
    public static final String updateGroupInfo = "/vcs/group/notice";
    public static final String messageData = "/vcs/chat/messages";
    public static final String backDial = "/vcs/call/back_dial";
}
