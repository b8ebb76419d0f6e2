// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): getToken() gives
// this app instance's token, a random UUID made once per process and kept for its lifetime.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
