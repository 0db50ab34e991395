/*
 * Checks that the app's DelegationService posts a web notification only when the caller is the
 * browser that LauncherActivity opened. installBrowser makes a fake browser discoverable to Custom
 * Tabs. The test then launches LauncherActivity, binds the service and calls it in-process under
 * two calling uids. The launch comes before the calls because the test expects the service to
 * trust the browser that launch opened.
 */
package com.dranovia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.trusted.TrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    private static final String ARG = "android.support.customtabs.trusted.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a browser that handles web addresses and offers Custom Tabs, as the device would. It
     * has two signers, so tokens are matched on all fingerprints: Robolectric's package manager
     * lacks hasSigningCertificate, which a single signer would need.
     */
    private void installBrowser(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.signingInfo = new SigningInfo();
        shadowOf(p.signingInfo).setSignatures(new Signature[]{new Signature("0a0b0c"), new Signature("0d0e0f")});
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        ResolveInfo view = new ResolveInfo();
        view.activityInfo = new ActivityInfo();
        view.activityInfo.packageName = pkg;
        // CustomTabsClient.getPackageName looks for activities that view an http address and keeps
        // those whose package also answers the Custom Tabs connection action, so both this entry
        // and the next are needed for the browser to be picked.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), view);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = pkg;
        pm.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg), tabs);
    }

    @Test
    public void postsForTheBrowserThatWasLaunchedAndRefusesOthers() throws Exception {
        installBrowser("com.browser");
        // With the permission granted and a token saved, the launcher opens the browser at once;
        // without them it would ask for permission or wait for a token, as LauncherActivityTest
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FcmService.save(app, "tok");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals("com.browser", shadowOf(app).getNextStartedActivity().getPackage());

        // TrustedWebActivityService identifies its caller by mapping Binder's calling uid to
        // package names, so each fake uid needs a package: 1001 is the launched browser and 1002
        // an unrelated app.
        shadowOf(app.getPackageManager()).setPackagesForUid(1001, "com.browser");
        shadowOf(app.getPackageManager()).setPackagesForUid(1002, "com.other");
        // asInterface hands back the service's own local binder, so calls run on this thread and
        // see the uid set through ShadowBinder.
        ITrustedWebActivityService s = ITrustedWebActivityService.Stub.asInterface(
            Robolectric.setupService(DelegationService.class)
                .onBind(new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)));
        // The keys are those androidx.browser reads: PLATFORM_TAG and PLATFORM_ID become the tag
        // and id the notification is posted under, which the last line checks.
        Bundle args = new Bundle();
        args.putString(ARG + "PLATFORM_TAG", "site");
        args.putInt(ARG + "PLATFORM_ID", 5);
        args.putParcelable(ARG + "NOTIFICATION", new Notification.Builder(app, "site")
            .setSmallIcon(R.drawable.ic_notification_icon).setContentTitle("From the site").build());
        args.putString(ARG + "CHANNEL_NAME", "Site");
        ShadowBinder.setCallingUid(1002);
        // The calling package com.other is not the browser that was launched, so the call is
        // refused before anything is posted.
        assertThrows(SecurityException.class, () -> s.notifyNotificationWithChannel(args));
        ShadowBinder.setCallingUid(1001);
        assertTrue(s.notifyNotificationWithChannel(args).getBoolean(ARG + "NOTIFICATION_SUCCESS"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification("site", 5));
    }
}
