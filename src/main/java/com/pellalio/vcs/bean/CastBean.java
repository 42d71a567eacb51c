/*
 * Serializable bean for one participant in a broadcast message: identity, room, mic, audio and
 * video state, host flag and track volumes. String getters return "" for null, and getRoom returns
 * a new RoomBean for null, so callers can read fields without null checks. The Integer getters
 * return values as stored. getMic_id maps the value "everyone" to "0".
 */
package com.pellalio.vcs.bean;

import java.io.Serializable;

/**
 * 广播Bean
 */
public class CastBean implements Serializable {
    private String avatar;//头像
    private String room_name;
    private String room_id;
    private String client_id;//MQTT ClientId
    private String account_id;//账号id
    private String mic_id;
    private String username;
    private String nickname;
    private Integer video;//视频状态
    private Integer audio;//音频状态
    private Integer bMaster;//是否为主持
    private Integer uiTrackValMain1;//主屏音量
    private Integer uiTrackValSub1;//子屏音量
    private Integer uiTrackValMain2;//主屏左右声道大小
    private Integer uiTrackValSub2;//子屏左右声道大小
    /**
     * Starts at 0, unlike the other Integer fields, which start null; setShared can still store
     * null.
     */
    private Integer shared = 0; //分享模式
    private RoomBean room;
    private boolean isNew = true;

    /**
     * Returns "0" only when the stored id is exactly "everyone" (case-sensitive). Any other value
     * is returned unchanged, including null, so this String getter, unlike the others, can return
     * null.
     */
    public String getMic_id() {
        if ("everyone".equals(mic_id)) {
            return "0";
        } else {
            return mic_id;
        }
    }

    public void setMic_id(String mic_id) {
        this.mic_id = mic_id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * With no room set, each call returns a different new RoomBean that is not stored, so changes
     * made to it are lost.
     */
    public RoomBean getRoom() {
        return room == null ? new RoomBean() : room;
    }

    public void setRoom(RoomBean room) {
        this.room = room;
    }

    public Integer getShared() {
        return shared;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    /**
     * This and the String getters below return "" for null but leave the field null, so an unset
     * value and an empty one read the same.
     */
    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRoom_name() {
        return room_name == null ? "" : room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public String getRoom_id() {
        return room_id == null ? "" : room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getClient_id() {
        return client_id == null ? "" : client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getAccount_id() {
        return account_id == null ? "" : account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * These Integer getters return null when the field is unset, and unboxing that result into an
     * int throws NullPointerException.
     */
    public Integer getVideo() {
        return video;
    }

    public void setVideo(Integer video) {
        this.video = video;
    }

    public Integer getAudio() {
        return audio;
    }

    public void setAudio(Integer audio) {
        this.audio = audio;
    }

    public Integer getbMaster() {
        return bMaster;
    }

    public void setbMaster(Integer bMaster) {
        this.bMaster = bMaster;
    }

    public Integer getUiTrackValMain1() {
        return uiTrackValMain1;
    }

    public void setUiTrackValMain1(Integer uiTrackValMain1) {
        this.uiTrackValMain1 = uiTrackValMain1;
    }

    public Integer getUiTrackValSub1() {
        return uiTrackValSub1;
    }

    public void setUiTrackValSub1(Integer uiTrackValSub1) {
        this.uiTrackValSub1 = uiTrackValSub1;
    }

    public Integer getUiTrackValMain2() {
        return uiTrackValMain2;
    }

    public void setUiTrackValMain2(Integer uiTrackValMain2) {
        this.uiTrackValMain2 = uiTrackValMain2;
    }

    public Integer getUiTrackValSub2() {
        return uiTrackValSub2;
    }

    public void setUiTrackValSub2(Integer uiTrackValSub2) {
        this.uiTrackValSub2 = uiTrackValSub2;
    }
}
