/*
 * Serializable picker mode: closed, audio, video, audio and video, plus one extra mode,
 * PICKER_WITHOUT_ACC.
 */
package com.pellalio.vcs;

import java.io.Serializable;

public enum StreamPicker implements Serializable {

    /**
     * 关闭
     */
    PICKER_CLOSE,

    PICKER_AUDIO,

    PICKER_VIDEO,

    PICKER_AUDIO_VIDEO,

    /**
     * 仅合音混画不带音频
     */
    PICKER_WITHOUT_ACC

}
