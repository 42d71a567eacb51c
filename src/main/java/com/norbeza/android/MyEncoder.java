package com.norbeza.android;

/**
 * Encoder slot that TrackUserBean carries for a track; no member of it is used.
 */
public class MyEncoder {
}
