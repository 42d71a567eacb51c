package com.taldatec.doctor.app.inter;

/**
 * Result of an OKHttpNetManager request, delivered on the main thread.
 */
public interface MyCallback {
    void onSuccess(String body);

    void onFailed(Throwable e);
}
