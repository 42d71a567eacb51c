/*
 * Runs OKHttpNetManager's upload and form post against the backend that TestHost.WithBackend
 * provides. It checks that each answer is delivered on the main looper. It also checks that a URL
 * with another host, or a bare path, still reaches the configured server.
 */
package com.taldatec.doctor.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.google.gson.Gson;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.base.MyApplication;
import com.taldatec.doctor.app.bean.message.FileDataBean;
import com.taldatec.doctor.app.inter.MyCallback;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OKHttpNetManagerTest extends TestHost.WithBackend {

    /**
     * The callback fills this list on the main looper while the test thread polls its size through
     * TestHost.await.
     */
    private final List<String> results = new ArrayList<>();

    private final MyCallback callback = new MyCallback() {
        @Override
        public void onSuccess(String body) {
            // Both callbacks assert that they run on the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(body);
        }

        @Override
        public void onFailed(Throwable e) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add("failed " + e.getMessage());
        }
    };

    @Test
    public void aFixedUploadUrlReachesTheConfiguredServerWhichServesTheFile() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
        // The host and port in this URL differ from the backend's, yet the answer comes from the
        // backend. It is parsed as a FileDataBean whose URL points at the file the backend stored.
        OKHttpNetManager.getInstance().uploadFile("https://chat-server.example:9000/vcs/chat/upload", picture, "a.png", callback);
        TestHost.await("the answer", () -> results.size() == 1);
        String url = new Gson().fromJson(results.get(0), FileDataBean.class).getData().getUrl();
        // Reading the served bytes back shows the file's content came through the multipart upload
        // unchanged.
        try (InputStream served = new URL(url).openStream()) {
            assertEquals("PNGDATA", new String(served.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aFormPostGoesToTheConfiguredServerAndAnErrorStatusFails() {
        // Signing in gives the application a request token the backend knows. The group checks on
        // the backend run only for a known token.
        TestHost.signIn("alice", "alice123");
        HashMap<String, String> params = new HashMap<>();
        params.put("token", MyApplication.context().getRequestToken());
        params.put("groupId", "2001");
        // The "&" in the value must be form-encoded for the name to arrive whole; the store check
        // below confirms it did.
        params.put("name", "Ward 3 & 4");
        OKHttpNetManager.getInstance().post("http://video.example:8080/vcs/group/rename", params, "", callback);
        TestHost.await("the answer", () -> results.size() == 1);
        assertEquals("Ward 3 & 4", backend.store.group("2001").name);

        OKHttpNetManager.getInstance().post("/vcs/none", params, "", callback);
        TestHost.await("the answer", () -> results.size() == 2);
        // An unknown path answers HTTP 404, which arrives through onFailed with the message "HTTP
        // 404" instead of through onSuccess.
        assertEquals("failed HTTP 404", results.get(1));
    }
}
