/*
 * Listener for three host-related room notifications: union, move and recovery of the host.
 */
package com.pellalio.vcs;

public interface RoomHostEvent {

    void onNotifyUnionHost(RoomServer.RoomUnionHostNotify notify);

    void onNotifyMoveHost(RoomServer.RoomMoveHostNotify notify);

    void onNotifyRecoveryHost(RoomServer.RoomRecoveryHostNotify notify);

}
