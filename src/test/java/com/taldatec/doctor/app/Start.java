package com.taldatec.doctor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.request.Request;
import com.pellalio.vcs.VcsServer;
import com.taldatec.doctor.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.stream.IntStream;

import backend.Backend;

/**
 * The app started in its host, Robolectric (the README's Run section): the launcher activity of
 * the manifest, with the host's part for MQTT done, logs in with -Daccount and -Dpassword (alice by
 * default) against the backend stand-in at the app's REST setting, the one that runs there or else
 * one started here, and opens the contacts. What the login and the contacts screens show, once
 * the contacts' avatars are in, is written to target/login.png and target/main.png. Not a test:
 * run by name with -Dtest=Start.
 */
@RunWith(TestHost.Runner.class)
public class Start {

    @Test
    public void start() throws Exception {
        URI rest = URI.create(RuntimeEnvironment.getApplication().getString(R.string.rest_base_url));
        Backend backend = null;
        try (Socket running = new Socket(rest.getHost(), rest.getPort())) {
            System.out.println("start: the backend stand-in at " + rest + " runs");
        } catch (IOException none) {
            backend = Backend.fromSettings();
            backend.start();
            System.out.println("start: started the backend stand-in here");
        }
        Activity login = TestHost.launch();
        png(login, "login.png");
        TestHost.logIn(login, System.getProperty("account", "alice"), System.getProperty("password", "alice123"));
        TestHost.await("the login", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView contacts = main.findViewById(R.id.main_contacts);
        TestHost.await("the contacts", () -> contacts.getCount() > 0);
        TestHost.await("the avatars", () -> contacts.getChildCount() > 0 && IntStream.range(0, contacts.getChildCount())
                .allMatch(row -> ((Request) contacts.getChildAt(row).findViewById(R.id.lv_item_head)
                        .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).isComplete()));
        png(main, "main.png");
        VcsServer.getInstance().stop();
        if (backend != null) {
            backend.stop();
        }
    }

    private static void png(Activity activity, String name) throws IOException {
        shadowOf(activity.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + activity.getClass().getSimpleName() + " drawn to target/" + name);
    }
}
