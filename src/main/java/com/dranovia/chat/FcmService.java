/*
 * Saves the Firebase registration token, turns each incoming push into a notification and reports
 * pushes back to the server as received or opened. The token is kept in the private "fcm"
 * preferences, where LauncherActivity reads it. Tapping a notification opens LauncherActivity with
 * the push id and ack code as extras, and that activity sends the opened report.
 */
package com.dranovia.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    static final String CHANNEL = "notices";
    static final String ACK_URL = "https://app.example/admin/api/v1/push/ack";
    /**
     * Returns an empty string rather than null when no token is saved, so callers test isEmpty().
     */
    static String token(Context c) {
        return c.getSharedPreferences("fcm", MODE_PRIVATE).getString("token", "");
    }
    /**
     * Null or empty tokens are ignored, so a stored token is never cleared.
     */
    static void save(Context c, String t) {
        if (t != null && !t.isEmpty()) c.getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("token", t).apply();
    }
    /** 在后台线程向服务端回执推送事件(received / opened)。 */
    static void ack(String id, String ack, String ev) {
        // Without a push id or an ack code there is nothing to report, so no thread is started.
        if (id == null || id.isEmpty() || ack == null || ack.isEmpty()) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(ACK_URL).openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(10000); c.setReadTimeout(10000);
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                // A non-numeric id makes Long.parseLong throw, and the catch swallows it, so
                // nothing is sent. The ack keeps only lowercase hex digits, so "AB-12cd" is sent
                // as "12cd".
                byte[] b = ("{\"id\":" + Long.parseLong(id) + ",\"ack\":\""
                    + ack.replaceAll("[^0-9a-f]", "") + "\",\"event\":\"" + ev + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
                try (OutputStream o = c.getOutputStream()) { o.write(b); }
                // Reading the response code forces the request to complete; its value is ignored.
                c.getResponseCode(); c.disconnect();
            } catch (Exception ignored) { }
        }).start();
    }

    @Override
    public void onNewToken(String token) {
        save(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        RemoteMessage.Notification n = msg.getNotification();
        // Data payload fields take priority over the notification payload.
        String title = d.containsKey("title") ? d.get("title") : (n != null ? n.getTitle() : null);
        String body = d.containsKey("body") ? d.get("body") : (n != null ? n.getBody() : null);
        // A push with neither a title nor a body is dropped before it is acknowledged.
        if (title == null && body == null) return;
        String pid = d.get("pid"), ack = d.get("ack");
        ack(pid, ack, "received");
        Intent open = new Intent(this, LauncherActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("push_id", pid)
            .putExtra("push_ack", ack);
        // A distinct request code per push keeps FLAG_UPDATE_CURRENT from overwriting another
        // push's extras; pid 2147483650 gives 3, and a pid that is missing or not a number gives 0.
        int reqCode;
        try { reqCode = (pid == null || pid.isEmpty()) ? 0 : (int) (Long.parseLong(pid) % Integer.MAX_VALUE); }
        catch (NumberFormatException e) { reqCode = 0; }
        PendingIntent pi = PendingIntent.getActivity(this, reqCode, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_icon).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pi);
        String kind = d.get("kind");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a notification needs a registered channel. Creating a channel that
        // already exists only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(
            new NotificationChannel(CHANNEL, getString(R.string.appName), NotificationManager.IMPORTANCE_HIGH));
        // The tag is the kind and the id is fixed at 1, so a newer push of the same kind replaces
        // the older one.
        nm.notify(kind == null || kind.isEmpty() ? "notice" : kind, 1, b.build());
    }
}
