/*
 * Callbacks for the result of an MQTT connect attempt and for subscribe failures on a single
 * topic.
 */
package com.pellalio.vcs.impl;

public interface MqttConnectActionImpl {
    void onSuccess();

    void onFailure(String msg);

    void onSubscribeTopicFailure(String topic);
}
