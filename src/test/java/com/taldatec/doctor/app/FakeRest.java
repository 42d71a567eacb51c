package com.taldatec.doctor.app;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.UserInfoBean;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For the tests: a REST server at the configured base's port on this machine that answers each
 * path with the JSON set for it (404 for others) and keeps what it was sent.
 */
public class FakeRest implements AutoCloseable {

    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeRest() throws IOException {
        URI base = URI.create(MyApplication.context().getString(R.string.rest_base_url));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answers.get(path);
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
    }

    public FakeRest answer(String path, String json) {
        answers.put(path, json);
        return this;
    }

    /** The raw body last posted to path, or null. */
    public String body(String path) {
        return bodies.get(path);
    }

    /** The form fields last posted to path; waits for them. */
    public Map<String, String> form(String path) {
        TestHost.await(path, () -> bodies.containsKey(path));
        Map<String, String> form = new HashMap<>();
        for (String pair : bodies.get(path).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** What the login leaves: account u1 ("Alice"), token t1. */
    public static void signIn() {
        MyApplication.context().setUserInfoBean(new Gson().fromJson(
                "{\"code\":200,\"data\":{\"token\":\"t1\",\"account\":{\"id\":\"u1\",\"name\":\"Alice\"}}}", UserInfoBean.class));
    }
}
