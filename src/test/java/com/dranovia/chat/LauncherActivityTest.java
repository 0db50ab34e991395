/*
 * Tests the app's launcher: the address it builds, its one-time request for notification
 * permission, and its wait for a messaging token. opened() consumes the next started activity, so
 * each call sees only launches since the previous one.
 */
package com.dranovia.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The address opened in the browser since the last call, or null. */
    private Uri opened() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getData();
    }

    @Test
    public void opensWebAppWithSourceVersionAndToken() {
        // Built but not created, the activity gives the bare address; after a launch with token
        // tok, &fcm=tok is appended.
        assertEquals("https://app.example/?src=android&av=1",
            Robolectric.buildActivity(LauncherActivity.class).get().getLaunchingUrl().toString());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FcmService.save(app, "tok");
        LauncherActivity a = start();
        assertEquals("https://app.example/?src=android&av=1&fcm=tok", opened().toString());
        assertTrue(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void asksForNotificationsOnceAndLaunchesOnTheAnswer() {
        FcmService.save(app, "tok");
        LauncherActivity a = start();
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ask.requestedPermissions);
        // Nothing opens until the permission answer arrives, and a denial still launches.
        assertNull(opened());
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(opened());
        // A second start neither asks again nor waits; it opens the browser at once.
        assertNull(shadowOf(start()).getLastRequestedPermission());
        assertNotNull(opened());
    }

    @Test
    public void waitsForTheTokenSavesItAndLaunchesOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        // No token is saved, so the launcher waits for FirebaseMessaging's task, whose listener
        // runs on the main looper; idling lets it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String token = FcmService.token(app);
        assertFalse(token.isEmpty());
        assertEquals(token, opened().getQueryParameter("fcm"));
        // The second call is null: the arriving token led to exactly one launch.
        assertNull(opened());
    }
}
