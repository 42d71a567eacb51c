package com.taldatec.doctor.app.bean.message;

/**
 * The content of a chat Message; its class matches the Message's MsgType.
 */
public abstract class MsgBody {
}
