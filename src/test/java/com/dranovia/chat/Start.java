/*
 * Runs the launcher once as a user would. It answers the permission request with a grant, then
 * idles the main looper so that work queued by the launch finishes before the opened address is
 * read.
 */
package com.dranovia.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app with Robolectric as its host (not a test): the launcher creates LauncherActivity,
 * the user allows notifications, and the address the app opened in the browser is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // In a fresh Robolectric run nothing is granted, so the launcher has asked for the
        // permission.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(ask.requestedPermissions);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(shadowOf(a).getNextStartedActivity().getData());
    }
}
