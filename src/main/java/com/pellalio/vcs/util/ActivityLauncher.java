package com.pellalio.vcs.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * Starts an activity for a result and hands the result to a callback instead of the calling
 * activity's onActivityResult, through a headless RouterFragmentApp added to the activity.
 */
public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    private final RouterFragmentApp router;

    private ActivityLauncher(RouterFragmentApp router) {
        this.router = router;
    }

    public static ActivityLauncher init(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        RouterFragmentApp router = (RouterFragmentApp) fragmentManager.findFragmentByTag(TAG);
        if (router == null) {
            router = RouterFragmentApp.newInstance();
            fragmentManager.beginTransaction().add(router, TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return new ActivityLauncher(router);
    }

    public void startActivityForResult(Intent intent, Callback callback) {
        router.startActivityForResult(intent, callback);
    }

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }
}
