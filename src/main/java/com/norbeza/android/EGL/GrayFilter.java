/*
 * An AFilter whose create and size-change hooks do nothing.
 */
package com.norbeza.android.EGL;

public class GrayFilter extends AFilter {

    @Override
    protected void onCreate() {
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }
}
