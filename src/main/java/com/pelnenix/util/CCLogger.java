/*
 * Writes an error-level line to the Android log, logging a null message as "null".
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger {

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
