// Stand-in for Firebase Crash Reporting (com.google.firebase:firebase-crash), which is not served:
// same package and member names; reports are only written to the log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
