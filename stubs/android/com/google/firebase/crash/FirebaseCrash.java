// Stand-in for Firebase Crash Reporting (not served), a service that is not rebuilt: reports go to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
