// Stand-in for Firebase (com.google.firebase:firebase-common): the Google messaging service cannot be
// reached here, so this app object only carries the application context for FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public final Context context;

    public FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        // Keeps only the context; the library also loads the app's Firebase options.
        return new FirebaseApp(context.getApplicationContext());
    }
}
