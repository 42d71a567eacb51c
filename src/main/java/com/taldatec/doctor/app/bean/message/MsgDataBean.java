/*
 * Chat history answer, parsed by Gson: data.items holds MessageBean entries for the offset and
 * limit that VideoRequest.getMessageData asked for.
 */
package com.taldatec.doctor.app.bean.message;

import com.taldatec.doctor.app.bean.BaseBean;

import java.util.List;

/**
 * A page of chat history, newest first.
 */
public class MsgDataBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<MessageBean> items;

        public List<MessageBean> getItems() {
            return items;
        }
    }
}
