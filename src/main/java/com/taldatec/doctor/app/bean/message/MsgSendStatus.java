/*
 * Delivery state of a chat Message, held in its sentStatus field.
 */
package com.taldatec.doctor.app.bean.message;

public enum MsgSendStatus {
    DEFAULT,
    SENDING,
    FAILED
}
