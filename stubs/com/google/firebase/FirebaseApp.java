// Stand-in for Firebase's FirebaseApp: push is a cloud service that cannot be had here. It only keeps the
// application context, handed over by FirebaseInitProvider at process start.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static volatile Context applicationContext;

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Before the provider has run (a host that creates providers lazily, e.g. Robolectric), the process's application. */
    public static Context getApplicationContext() {
        if (applicationContext != null) return applicationContext;
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
