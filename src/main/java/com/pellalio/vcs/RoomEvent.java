/*
 * Listener for room activity, in two groups. The first is media and status callbacks: bitrate per
 * stream, receive status, speed-test messages and decoded frames split into y, u and v planes. The
 * second is enter and exit by numeric id, plus server notifications carrying Models or RoomServer
 * messages for accounts, the room, streams, chat, host control, passthrough and hand raising.
 */
package com.pellalio.vcs;

public interface RoomEvent {

    /**
     * Reports a bitrate value together with the id of the stream it belongs to.
     */
    void onXBitrate(int bitrate, int streamId);

    /**
     * 接收到状态
     *
     * @param res
     * @param resType
     */
    void onRecvStatus(int res, int resType);

    /**
     * 发送消息-测试速度
     *
     * @param message
     */
    void onSendInfo(String message);

    /**
     * 接收消息-测试速度
     *
     * @param message
     */
    void onRecvInfo(String message);

    /**
     * 接收-视频帧
     */
    void onFrame(byte[] y, byte[] u, byte[] v, int width, int height,
                 int dataType, int clientId, int videoHandle, int type);

    void onEnter(int id);

    void onExit(int id);

    /**
     * 成功接收消息事件
     *
     * @param message
     */
    void onTestSpeed(String message);

    void onNotifyEnter(Models.Account account);

    void onNotifyExit(Models.Account account);

    /**
     * Kick-out, begin and end notices identify the account by a string only, while notify enter
     * and exit pass a full Models.Account.
     */
    void onNotifyKickOut(String account);

    void onNotifyAccount(Models.Account account);

    void onNotifyRoom(Models.Room room);

    void onNotifyStreamChanged(RoomServer.StreamNotify notify);

    void onNotifyChat(RoomServer.ChatNotify notify);

    void onNotifyBegin(String account);

    void onNotifyEnd(String account);

    void onNotifyHostCtrlStream(RoomServer.HostCtrlStreamNotify notify);

    /**
     * 更新同屏信息
     */
    void onNotifyMyAccount(RoomServer.MyAccountNotify notify);

    void onNotifyPassThough(RoomServer.PassthroughNotify notify);

    void onNotifyHandUp(RoomServer.HandUpNotify notify);
}
