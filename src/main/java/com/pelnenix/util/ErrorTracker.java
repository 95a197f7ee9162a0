/*
 * Reads the build_sha string from the app's manifest meta-data. It gives null when the package is
 * not found, when there is no meta-data, or when the key is absent.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ErrorTracker {

    private static final String BUILD_SHA = "build_sha";

    /**
     * @return the build's sha from the application's meta-data, null when it has none
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all.
            return info.metaData == null ? null : info.metaData.getString(BUILD_SHA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
