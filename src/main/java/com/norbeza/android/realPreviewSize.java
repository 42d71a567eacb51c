/*
 * A callback for the actual preview size with its rotation, and for a captured picture's path.
 */
package com.norbeza.android;

public interface realPreviewSize {

    public void OnrealSize(int width,int height,int rotation);
    public void capPicture(String path);
}
