/*
 * Checks the permission screen without a backend. When it lacks the camera and microphone, it
 * requests both and finishes if the answer denies either one. With both already granted, it
 * requests nothing and stays open.
 */
package com.taldatec.doctor.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(TestHost.Runner.class)
public class PermissionActivityTest {

    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Test
    public void theScreenGoesOnOnlyWithCameraAndMicrophone() {
        PermissionActivity refused = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertArrayEquals(BOTH, request.requestedPermissions);
        // Only the camera is granted, matching the result array passed below.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand; Robolectric only records the request.
        refused.onRequestPermissionsResult(request.requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // With the microphone granted as well, a fresh screen has both permissions.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertFalse(granted.isFinishing());
    }
}
