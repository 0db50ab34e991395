/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google's servers and Play
 * services: getToken completes with a random token that this stand-in issues once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Never fails here, unlike Firebase, whose token task can fail.
        return Tasks.forResult(token);
    }
}
