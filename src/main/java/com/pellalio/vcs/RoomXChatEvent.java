/*
 * Single-method listener that receives RoomServer.XChatEvent notifications.
 */
package com.pellalio.vcs;

public interface RoomXChatEvent {
    void onNotifyXChat(RoomServer.XChatEvent notify);
}
