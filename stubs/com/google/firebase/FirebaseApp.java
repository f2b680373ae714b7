// Stand-in for Firebase's FirebaseApp: push is a cloud service that cannot be had here. It only keeps the
// application context, handed over by FirebaseInitProvider at process start.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static volatile Context applicationContext;

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
