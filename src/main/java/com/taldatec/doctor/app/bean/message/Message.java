/*
 * Plain holder that the chat list reads to draw a row, with no logic of its own. msgType names the
 * kind of content, body holds it, and send tells whether the row is an outgoing message.
 */
package com.taldatec.doctor.app.bean.message;

/**
 * One row of a chat list.
 */
public class Message {
    private MsgBody body;
    private MsgType msgType;
    /**
     * Delivery state of the row, one of DEFAULT, SENDING and FAILED; it stays null until it is
     * set.
     */
    private MsgSendStatus sentStatus;
    /**
     * Kept as text, so the label is shown exactly as set, for example the output of
     * TimeDealWith.getNewChatTime.
     */
    private String sendTime;
    private boolean send;
    /**
     * Lets the list show the time label on some rows and hide it on others.
     */
    private boolean showTime;
    private String avatar;
    private String nickName;

    public MsgBody getBody() {
        return body;
    }

    public void setBody(MsgBody body) {
        this.body = body;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public MsgSendStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(MsgSendStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
