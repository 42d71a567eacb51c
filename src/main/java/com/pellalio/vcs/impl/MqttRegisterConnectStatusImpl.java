/*
 * Listener for MQTT connection changes and heartbeat results, with a count of failures.
 */
package com.pellalio.vcs.impl;

public interface MqttRegisterConnectStatusImpl {
    void onConnectComplete(boolean reConnect, String serverURI);

    void onConnectionLost(Throwable cause);

    void onHeartBeat(boolean sent, int failures);
}
