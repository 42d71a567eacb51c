/*
 * Kind of a chat Message, held in its msgType field.
 */
package com.taldatec.doctor.app.bean.message;

public enum MsgType {
    TEXT,
    IMAGE
}
