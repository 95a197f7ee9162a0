/*
 * Stores the application context in a static field when the app starts. It then installs a default
 * uncaught-exception handler that first writes the crash to a file through the crash reporter,
 * then hands the throwable on to whatever handler was installed before.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application: keeps the application context and hands uncaught exceptions to the
 * crash reporter before the handler that was there before.
 */
public class ApplicationDelegate extends Application {

    private static Context context;

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The earlier handler is captured before being replaced, so the crash is still passed on
        // to it after the report is saved.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
