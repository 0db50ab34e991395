/*
 * Stand-in for android-browser-helper's DelegationService, which no registry here serves: it hands
 * on to androidx.browser's TrustedWebActivityService, trusting the browser that LauncherActivity
 * recorded, so that browser alone can post the site's notifications through the app.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

/**
 * android-browser-helper's DelegationService also registers extra command handlers; this stub adds
 * none, so TrustedWebActivityService alone handles every call.
 */
public class DelegationService extends TrustedWebActivityService {
    @Override
    public TokenStore getTokenStore() {
        return tokenStore(this);
    }

    /** Keeps the verified provider's token in the app's preferences. */
    static TokenStore tokenStore(Context c) {
        SharedPreferences sp = c.getSharedPreferences("twa", Context.MODE_PRIVATE);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                sp.edit().putString("provider", Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
            }

            @Override
            public Token load() {
                String s = sp.getString("provider", null);
                return s == null ? null : Token.deserialize(Base64.decode(s, Base64.NO_WRAP));
            }
        };
    }
}
