// Stand-in for the error-reporting service client (Rollbar), which is not served. The code calls
// it by this name; init and reports are only written to the log.
package com.crash.reporting;

import android.content.Context;
import android.util.Log;

public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";
    private static String environment;

    private ErrorReporter() {
    }

    public static void init(Context context, String token, String env) {
        environment = env;
        Log.i(TAG, "init environment " + env);
    }

    public static void report(Throwable throwable, String level, String message) {
        Log.e(TAG, "[" + environment + "] " + level + ": " + message, throwable);
    }
}
