package com.norbeza.android.ikPlayer;

/**
 * Renderer driven by GLESTVThread; every method runs on that thread, with its EGL context current.
 */
public interface IGLESRenderer {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();

    void onResume();

    void onPause();

    void onDestroy();
}
