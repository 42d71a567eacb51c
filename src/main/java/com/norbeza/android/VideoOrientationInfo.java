/*
 * Callback reporting capture and render orientation together as two ints.
 */
package com.norbeza.android;

public interface VideoOrientationInfo {
	public void OnVideoOrientationInfo(int capDirection, int renderDirection);
}
