/*
 * Passes canAuthenticate to the platform manager; androidx falls back to fingerprint checks on
 * older Android.
 */
package androidx.biometric;

import android.content.Context;

/**
 * Stand-in for androidx.biometric's BiometricManager: hands canAuthenticate on to the platform's
 * android.hardware.biometrics.BiometricManager, whose codes are the same.
 */
public final class BiometricManager {

    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;

    public final android.hardware.biometrics.BiometricManager platform;

    public BiometricManager(android.hardware.biometrics.BiometricManager platform) {
        this.platform = platform;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    @SuppressWarnings("deprecation")
    public int canAuthenticate() {
        return platform.canAuthenticate();
    }
}
