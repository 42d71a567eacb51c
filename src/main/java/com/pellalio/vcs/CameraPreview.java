/*
 * Callback handing over one preview frame's bytes with its size, timestamp and rotation angle.
 */
package com.pellalio.vcs;

public interface CameraPreview {
    void onPreviewFrame(byte[] bytes, int w, int h, long stamp, int length, int angle);
}
