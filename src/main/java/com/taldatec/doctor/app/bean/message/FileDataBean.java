package com.taldatec.doctor.app.bean.message;

import com.taldatec.doctor.app.bean.BaseBean;

/**
 * The upload answer: where the server keeps the file.
 */
public class FileDataBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
