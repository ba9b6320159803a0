// Stand-in for Firebase instance ids (com.google.firebase:firebase-iid): the result that carries the
// push token made on this device by FirebaseInstanceId.
package com.google.firebase.iid;

/**
 * A class without getId(), unlike the library's interface.
 */
public class InstanceIdResult {
    public final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
