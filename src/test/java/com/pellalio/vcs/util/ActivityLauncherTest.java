/*
 * Checks that ActivityLauncher sends an activity result to the callback given with its request,
 * through one headless fragment per activity. The test makes a request, calls init a second time,
 * and finds the one fragment. It then passes that fragment the captured request code twice and
 * expects the callback to have run only once.
 */
package com.pellalio.vcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(TestHost.Runner.class)
public class ActivityLauncherTest {

    @Test
    public void resultReachesTheCallbackOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        ActivityLauncher.init(activity).startActivityForResult(new Intent("pick"), (resultCode, data) -> results.add(resultCode));
        // A second init on the same activity must reuse the existing fragment, so the count
        // checked next stays at one.
        ActivityLauncher.init(activity);
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("pick", started.intent.getAction());
        // The only fragment is the router, and it must also be the one registered under the tag
        // "ActivityLauncher".
        RouterFragmentApp router = (RouterFragmentApp) activity.getFragmentManager().getFragments().get(0);
        assertSame(router, activity.getFragmentManager().findFragmentByTag("ActivityLauncher"));
        router.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        // A repeated result for a request code already answered must not reach the callback again,
        // so results holds a single RESULT_OK.
        router.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(Activity.RESULT_OK), results);
    }
}
