/*
 * Callback reporting an error as an integer code plus an info string.
 */
package com.norbeza.android;

public interface ErrListener {
    void OnErrCb(int err,String  info);

}
