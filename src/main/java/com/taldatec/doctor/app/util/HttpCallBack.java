package com.taldatec.doctor.app.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.taldatec.doctor.app.inter.MyCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Parses a REST answer into T, the type argument of the subclass. onSucceed gets the bean, then
 * onComplete(true); a failed request or a body that is no T gives onComplete(false) alone. Both
 * run on the main thread, where OKHttpNetManager delivers.
 */
public abstract class HttpCallBack<T> implements MyCallback {

    private final Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    public abstract void onSucceed(T data);

    protected void onComplete(boolean success) {

    }

    @Override
    public void onSuccess(String body) {
        T data = null;
        try {
            data = new Gson().fromJson(body, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        if (data != null) {
            onSucceed(data);
        }
        onComplete(data != null);
    }

    @Override
    public void onFailed(Throwable e) {
        onComplete(false);
    }
}
