package com.norbeza.android;

/**
 * Room events and planar Y, U, V frames, each with its own stride.
 */
public interface IVCSCB {
    public void VCS_RoomeVent_Callback(int err,int userId,int roomId, String infomsg);

    public void VCS_ClientFrame_Callback(byte[] Y, byte[] U, byte[] V, int ystride, int Ustride, int Vstride, int width, int height, int index);

}
