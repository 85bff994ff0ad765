/*
 * Static entry points that forward Throwables to Crashlytics; logException simply delegates to
 * recordException, while logError also prints the error's stack trace.
 */
package com.selsarix.i7launcher.helpers.core;

import com.crashlytics.android.Crashlytics;

/**
 * Reports exceptions and errors to Crashlytics
 */
public class CrashReporter {

    public static void logException(Exception pException) {
        recordException(pException);
    }

    public static void logError(Error pError) {
        Crashlytics.logException(pError);
        pError.printStackTrace();
    }

    public static void recordException(Exception pException) {
        Crashlytics.logException(pException);
    }
}
