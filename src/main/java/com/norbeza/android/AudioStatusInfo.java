/*
 * Callback reporting an audio status event as a type, two ints and a string.
 */
package com.norbeza.android;

public interface AudioStatusInfo {

    void OnAudioStatusInfo(int type, int param1, int param2, String param3);
}
