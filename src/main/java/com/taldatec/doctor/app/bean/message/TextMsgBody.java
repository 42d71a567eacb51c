/*
 * The MsgBody of a text message, holding only the text itself.
 */
package com.taldatec.doctor.app.bean.message;

public class TextMsgBody extends MsgBody {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
