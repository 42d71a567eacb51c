package com.norbeza.android;

/**
 * Room events, and planar Y, U, V frames with their size, data type, client, track handle and type.
 */
public interface IVCSCB {
    public void VCS_RoomeVent_Callback(int what,int lParam,int wParam, String str);

    public void VCS_ClientFrame_Callback(byte[] y, byte[] u, byte[] v, int width, int height, int dataType, int clientId, int videoHandle, int type);

}
