package com.taldatec.doctor.app.bean.message;

/**
 * A picture: path is the local file of one this device sends, url the server's copy.
 */
public class ImageMsgBody extends MsgBody {
    private String name;
    private String path;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
