// Stand-in for the Firebase class of the same name: the token is the test-set static field (null by default).
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    public static String token;
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
