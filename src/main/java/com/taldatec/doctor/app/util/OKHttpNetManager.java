package com.taldatec.doctor.app.util;

import com.taldatec.doctor.app.R;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.inter.MyCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Form posts and uploads to the REST server. Every request goes to the scheme, host and port of
 * R.string.rest_base_url, whatever the url names; its path and query stay. The callback runs on
 * the main thread; an answer other than 2xx counts as failed.
 */
public class OKHttpNetManager {

    private static OKHttpNetManager instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OKHttpNetManager getInstance() {
        if (instance == null) {
            instance = new OKHttpNetManager();
        }
        return instance;
    }

    /**
     * tag only marks the request (OkHttp's tag).
     */
    public void post(String url, HashMap<String, String> params, String tag, MyCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(onBase(url)).tag(tag).post(form.build()).build(), callback);
    }

    /**
     * Multipart upload, the file in the part "file".
     */
    public void uploadFile(String url, File file, String fileName, MyCallback callback) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        enqueue(new Request.Builder().url(onBase(url)).post(body).build(), callback);
    }

    private String onBase(String url) {
        HttpUrl base = HttpUrl.get(MyApplication.context().getString(R.string.rest_base_url));
        return base.resolve(url).newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build().toString();
    }

    private void enqueue(Request request, MyCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BackgroundTasks.getInstance().runOnUiThread(() -> callback.onFailed(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    BackgroundTasks.getInstance().runOnUiThread(() -> callback.onSuccess(body));
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }
}
