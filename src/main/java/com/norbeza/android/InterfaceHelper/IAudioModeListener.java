/*
 * A callback interface that reports an audio mode as one int.
 */
package com.norbeza.android.InterfaceHelper;

public interface IAudioModeListener {
    void OnAudioModeInfo(int AudioMode);
}
