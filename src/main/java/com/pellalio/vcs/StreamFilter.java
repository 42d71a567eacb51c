/*
 * Serializable choice of which media a stream keeps: none, video, audio or both.
 */
package com.pellalio.vcs;

import java.io.Serializable;

public enum StreamFilter implements Serializable {

    /**
     * 关闭
     */
    FILTER_CLOSE,

    FILTER_VIDEO,

    FILTER_AUDIO,

    FILTER_AUDIO_VIDEO

}
