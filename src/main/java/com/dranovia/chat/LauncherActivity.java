/*
 * Launches the trusted web activity after reporting a push open. On Android 13 and later it first
 * asks once for notification permission. It also waits briefly for a first FCM token so the launch
 * URL can carry it. When shouldLaunchImmediately returns false the launch is deferred, and
 * launchTwa is later called from the permission result or from waitForToken's callbacks.
 */
package com.dranovia.chat;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    private static final int ASK_NOTICES = 7;
    /**
     * Set once a token wait has started, so later checks launch directly.
     */
    private boolean waited;

    /** 回执推送打开事件；首次启动时先申请通知权限，再等待 token 后启动。 */
    @Override
    protected boolean shouldLaunchImmediately() {
        if (getIntent() != null) {
            FcmService.ack(getIntent().getStringExtra("push_id"),
                getIntent().getStringExtra("push_ack"), "opened");
            // Removing the id makes any repeated ack call return early, so an open is reported
            // once.
            getIntent().removeExtra("push_id");
        }
        SharedPreferences sp = getSharedPreferences("fcm", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !sp.getBoolean("asked", false)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Saved before the request, so a denied or dismissed prompt is never shown again.
            sp.edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                ASK_NOTICES);
            return false;
        }
        return waitForToken();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // A false result means waitForToken has already scheduled launchTwa.
        if (code == ASK_NOTICES && waitForToken()) launchTwa();
    }

    /** 首次启动且尚无 token 时等待 FCM token，最多 4 秒后照常启动。 */
    private boolean waitForToken() {
        if (waited || !FcmService.token(this).isEmpty()) return true;
        waited = true;
        Handler h = new Handler(Looper.getMainLooper());
        // done lets only the first of the token callback and the 4000 ms timeout call launchTwa.
        boolean[] done = new boolean[1];
        final Runnable go = () -> { if (!done[0]) { done[0] = true; launchTwa(); } };
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
                if (t.isSuccessful()) FcmService.save(this, t.getResult());
                h.post(go);
            });
        } catch (Exception e) { return true; }
        h.postDelayed(go, 4000);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only API levels above 26 lock to portrait; API 26 itself falls to unspecified.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    protected Uri getLaunchingUrl() {
        // 附加来源、版本号和 FCM token 参数。
        Uri.Builder b = super.getLaunchingUrl().buildUpon().appendQueryParameter("src", "android");
        try {
            String vc = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            b.appendQueryParameter("av", vc);
        } catch (Exception ignored) { }
        String tk = FcmService.token(this);
        // The fcm parameter is added only once a token is saved, and av only if the package lookup
        // succeeded.
        if (!tk.isEmpty()) b.appendQueryParameter("fcm", tk);
        return b.build();
    }
}
