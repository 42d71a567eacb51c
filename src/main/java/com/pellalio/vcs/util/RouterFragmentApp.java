/*
 * Starts activities for result from a fragment and routes each result to the callback registered
 * for it, keyed by a random request code in a SparseArray.
 */
package com.pellalio.vcs.util;

import android.app.Fragment;
import android.content.Intent;
import android.util.SparseArray;

import java.security.SecureRandom;

public class RouterFragmentApp extends Fragment {
    private SparseArray<ActivityLauncher.Callback> mCallbacks;

    private SecureRandom mCodeGenerator;

    public RouterFragmentApp() {
        mCallbacks = new SparseArray<>();
        mCodeGenerator = new SecureRandom();
    }

    public static RouterFragmentApp newInstance() {
        return new RouterFragmentApp();
    }

    public void startActivityForResult(Intent intent, ActivityLauncher.Callback callback) {
        int requestCode = makeRequestCode();
        mCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Draws codes from 0 to 65534 until one is free, for at most ten tries; after that the last
     * draw is returned even if taken, and put then replaces its callback.
     */
    private int makeRequestCode() {
        int requestCode;
        int tryCount = 0;
        do {
            requestCode = mCodeGenerator.nextInt(0x0000ffff);
            tryCount++;
        } while (mCallbacks.indexOfKey(requestCode) >= 0 && tryCount < 10);
        return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Removing the entry makes each callback fire at most once; results for unknown codes are
        // ignored.
        ActivityLauncher.Callback callback = mCallbacks.get(requestCode);
        mCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onActivityResult(resultCode, data);
        }
    }
}
