package com.taldatec.doctor.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.taldatec.doctor.app.FakeRest;
import com.taldatec.doctor.app.TestHost;
import com.taldatec.doctor.app.inter.MyCallback;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class OKHttpNetManagerTest {

    private final List<String> results = new ArrayList<>();

    private final MyCallback callback = new MyCallback() {
        @Override
        public void onSuccess(String body) {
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
    public void aFixedUploadUrlReachesTheConfiguredServer() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
        try (FakeRest rest = new FakeRest().answer("/vcs/chat/upload", "{\"code\":200}")) {
            OKHttpNetManager.getInstance().uploadFile("https://chat-server.example:9000/vcs/chat/upload", picture, "a.png", callback);
            TestHost.await("the answer", () -> results.size() == 1);
            assertEquals("{\"code\":200}", results.get(0));
            String body = rest.body("/vcs/chat/upload");
            assertTrue(body.contains("name=\"file\"; filename=\"a.png\""));
            assertTrue(body.contains("PNGDATA"));
        }
    }

    @Test
    public void aFormPostGoesToTheConfiguredServerAndAnErrorStatusFails() throws Exception {
        try (FakeRest rest = new FakeRest().answer("/vcs/group/members", "{\"code\":0}")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("groupId", "g 1");
            OKHttpNetManager.getInstance().post("http://video.example:8080/vcs/group/members", params, "", callback);
            TestHost.await("the answer", () -> results.size() == 1);
            assertEquals("g 1", rest.form("/vcs/group/members").get("groupId"));

            OKHttpNetManager.getInstance().post("/vcs/none", params, "", callback);
            TestHost.await("the answer", () -> results.size() == 2);
            assertEquals("failed HTTP 404", results.get(1));
        }
    }
}
