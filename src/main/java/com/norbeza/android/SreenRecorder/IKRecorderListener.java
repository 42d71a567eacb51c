/*
 * A callback for recorder completion and for coded start, stop and error events.
 */
package com.norbeza.android.SreenRecorder;

public interface IKRecorderListener {
    public void  IKRecorderOnComplete();
    public void IKRecorderOnError(int error, String reason);


}
