// Stand-in for Firebase instance ids (com.google.firebase:firebase-iid): the Google messaging service
// cannot be reached here, so the push token is made on this device (a random UUID, kept for the
// process). The Task is the real play-services-tasks one.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    public static String token;

    public final FirebaseApp app;

    public FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        // A new object on every call, unlike the library's single instance per app; the static
        // token is shared by all of them.
        return new FirebaseInstanceId(app);
    }

    /**
     * Completes at once with this device's token.
     */
    public Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult(token));
        return source.getTask();
    }
}
