/*
 * Stand-in for android-browser-helper's LauncherActivity, which no registry here serves: it opens
 * the activity's DEFAULT_URL in the browser through a Custom Tabs intent and records that browser
 * as the provider that DelegationService trusts. It does not verify the site or keep a session.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.Token;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    /**
     * Reads only the meta-data; android-browser-helper's version first takes the launching
     * intent's data as the address.
     */
    protected Uri getLaunchingUrl() {
        try {
            return Uri.parse(getPackageManager().getActivityInfo(getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString(DEFAULT_URL));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void launchTwa() {
        CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
        String browser = CustomTabsClient.getPackageName(this, null);
        if (browser != null) {
            tab.intent.setPackage(browser);
            Token token = Token.create(browser, getPackageManager());
            if (token != null) DelegationService.tokenStore(this).store(token);
        }
        tab.launchUrl(this, getLaunchingUrl());
        finish();
    }
}
