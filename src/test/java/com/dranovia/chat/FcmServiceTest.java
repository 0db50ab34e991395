/*
 * Tests FcmService: keeping its token, turning a push's data and notification fields into a
 * notification, and reporting a push's receipt or opening with an https POST. catchRequests
 * installs a handler for every https URL in the JVM, so the service's requests end up as text
 * lines in posted instead of on the network. posted is static and shared by every test. A test
 * that expects a report waits up to five seconds for it, and one that expects none waits half a
 * second and asserts null.
 */
package com.dranovia.chat;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Catches the app's https requests in-process, so that no test reaches the network. */
    @BeforeClass
    public static void catchRequests() {
        // URL.setURLStreamHandlerFactory may be called only once per JVM, hence @BeforeClass;
        // returning null for other protocols leaves them to the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();

                    @Override
                    public OutputStream getOutputStream() {
                        return body;
                    }

                    @Override
                    public int getResponseCode() {
                        // A request is recorded only when the caller reads the response code, as
                        // one line of method, URL and written body; 204 reports success with no
                        // response body.
                        posted.add(method + " " + url + " " + body);
                        return 204;
                    }

                    @Override
                    public void connect() { }

                    @Override
                    public void disconnect() { }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    /**
     * Expected record of a report: ack("7", "c0ffee", "opened") gives POST, ACK_URL and
     * {"id":7,"ack":"c0ffee","event":"opened"}, with the id unquoted as a number.
     */
    private static String ack(String id, String ack, String event) {
        return "POST " + FcmService.ACK_URL + " {\"id\":" + id + ",\"ack\":\"" + ack + "\",\"event\":\"" + event + "\"}";
    }

    @Test
    public void keepsTheTokenAgainstNullOrEmptyOnes() {
        FcmService s = Robolectric.setupService(FcmService.class);
        s.onNewToken("t1");
        s.onNewToken(null);
        s.onNewToken("");
        assertEquals("t1", FcmService.token(s));
    }

    @Test
    public void showsPushOnNoticesChannelAndReportsReceipt() throws Exception {
        // The data title Hi wins over the block's title "ignored", while the body comes from the
        // block since data has none; kind chat becomes the notification tag.
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(
            Map.of("title", "Hi", "kind", "chat", "pid", "2147483650", "ack", "AB-12cd"),
            new RemoteMessage.Notification("ignored", "Body")));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("notices").getImportance());
        Notification n = shadowOf(nm).getNotification("chat", 1);
        assertEquals("notices", n.getChannelId());
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        // 2147483650 is above Integer.MAX_VALUE, and the expected request code 3 is 2147483650
        // minus 2147483647; the id still counts as a number, as the receipt below shows.
        assertEquals(3, tap.getRequestCode());
        Intent open = tap.getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2147483650", open.getStringExtra("push_id"));
        assertEquals("AB-12cd", open.getStringExtra("push_ack"));
        // The receipt carries only 12cd, the part after the hyphen, while the tap intent keeps
        // AB-12cd whole.
        assertEquals(ack("2147483650", "12cd", "received"), posted.poll(5, SECONDS));
    }

    @Test
    public void showsPushWhoseIdIsNotANumberWithoutReceipt() throws Exception {
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(
            Map.of("title", "Hi", "pid", "abc", "ack", "ff"), null));
        // Without kind the tag is notice, and an id that is not a number gives request code 0 and
        // sends no receipt.
        assertEquals(0, shadowOf(shadowOf(nm).getNotification("notice", 1).contentIntent).getRequestCode());
        assertNull(posted.poll(500, MILLISECONDS));
    }

    @Test
    public void laterPushOfSameKindReplacesAndEmptyOneShowsNothing() throws Exception {
        FcmService s = Robolectric.setupService(FcmService.class);
        s.onMessageReceived(new RemoteMessage(Map.of("title", "one"), null));
        s.onMessageReceived(new RemoteMessage(Map.of("body", "two"), null));
        // Neither place has a title or body, so nothing is shown and no receipt is sent, although
        // pid and ack are set.
        s.onMessageReceived(new RemoteMessage(Map.of("pid", "9", "ack", "ff"),
            new RemoteMessage.Notification(null, null)));
        // Both earlier pushes share tag notice and id 1, so the second replaced the first.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("two",
            shadowOf(nm).getNotification("notice", 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(posted.poll(500, MILLISECONDS));
    }

    @Test
    public void reportsOpenedOnceWhenStartedFromPush() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FcmService.save(app, "tok");
        Intent fromPush = new Intent(app, LauncherActivity.class)
            .putExtra("push_id", "7").putExtra("push_ack", "c0ffee");
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, fromPush).setup().get();
        assertEquals(ack("7", "c0ffee", "opened"), posted.poll(5, SECONDS));
        // The launcher removes push_id from its intent after reporting.
        assertFalse(a.getIntent().hasExtra("push_id"));
        // An empty ack sends no report.
        FcmService.ack("7", "", "opened");
        assertNull(posted.poll(500, MILLISECONDS));
    }
}
