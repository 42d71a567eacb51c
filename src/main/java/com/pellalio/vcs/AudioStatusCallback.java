/*
 * Callback that receives a list of audio status entries and a speech on/off flag.
 */
package com.pellalio.vcs;

import com.pellalio.vcs.bean.AudioStatusBean;

import java.util.List;

public interface AudioStatusCallback {


    void onAudioStatus(List<AudioStatusBean> audioStatusBeanList);

    void onSpeechStatus(boolean isSpeech);

}
