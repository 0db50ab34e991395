/*
 * Trusted web activity delegation service that adds nothing to its base class.
 */
package com.dranovia.chat;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
