package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check: 0 when the Play services package is
 * installed, else 1 (missing).
 */
public final class GoogleApiAvailability {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static GoogleApiAvailability getInstance() {
        return new GoogleApiAvailability();
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability(context, GOOGLE_PLAY_SERVICES_PACKAGE);
    }

    /**
     * 0 when the package is installed, else 1.
     */
    public static int availability(Context context, String packageName) {
        try {
            // Only checks presence; the library also reports an outdated, disabled or wrongly
            // signed package.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
