package com.huawei.hms.api;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Stand-in for HMS availability: 0 when the HMS core package is installed, else 1 (missing).
 */
public final class HuaweiApiAvailability {

    public static final String PACKAGE = "com.huawei.hwid";

    public static HuaweiApiAvailability getInstance() {
        return new HuaweiApiAvailability();
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        // Presence only; HMS also reports outdated or disabled packages.
        return GoogleApiAvailability.availability(context, PACKAGE);
    }
}
