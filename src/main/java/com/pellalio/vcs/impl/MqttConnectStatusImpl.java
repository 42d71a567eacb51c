/*
 * Listener for MQTT connection state changes and for the result of the control-topic subscription.
 */
package com.pellalio.vcs.impl;

public interface MqttConnectStatusImpl {
    void connectComplete(boolean reConnect, String serverURI);

    void connectionLost(Throwable cause);

    void subscribeCtrlTopicFailure();

    void subscribeCtrlTopicSuccess();
}
