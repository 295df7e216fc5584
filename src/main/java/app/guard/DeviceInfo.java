package app.guard;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Loads all the general information about the device to be later converted into JSON.
 */
public class DeviceInfo {

    public static final String UNKNOWN_VALUE = StringDecoder.decode("04FD3D36AA");

    public static final String LOG_TAG = StringDecoder.xorDecode(StringDecoder.hexToBytes("25EA3930BBA26C30B1A9C4"));

    /**
     * Manager for acquiring the biometric status
     */
    public final BiometricManager biometricManager;
    public final KeyStoreAdapter rootManager;
    public final HardwareKeyChecker hardwareKeyChecker;
    public final boolean adbEnabled;
    public final boolean gmsAvailable;
    public final boolean huaweiAvailable;
    public final String securityPatch;
    public final AppConfig appConfig;

    /**
     * Constructs the class for gathering information about the device.
     *
     * @param context the application Context instance
     */
    public DeviceInfo(Context context) {
        this.biometricManager = BiometricManager.from(context);
        this.rootManager = KeyStoreAdapter.create(context);
        this.hardwareKeyChecker = new HardwareKeyChecker(context);

        adbEnabled = checkAdbEnabled(context);
        gmsAvailable = checkGmsAvailable(context);
        huaweiAvailable = checkHuaweiAvailable(context);
        securityPatch = loadSecurityPatch();
        appConfig = new AppConfig(context);
    }

    public final int getAdbSetting(Context context) {
        // Defaults to 0 when the setting is absent, and only exactly 1 counts as enabled.
        return Settings.Global.getInt(context.getContentResolver(), StringDecoder.decode("00EB2D06BDA95E26BCB8C5"), 0);
    }

    public String getAdbEnabledText() {
        return String.valueOf(adbEnabled);
    }

    /**
     * Returns null for an empty stream; otherwise the first token is returned trimmed.
     */
    public final String readFirstToken(InputStream in) {
        // Read the first token in the input stream
        try {
            return new Scanner(in).useDelimiter(StringDecoder.decode("3DCE")).next().trim();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Gets the biometric status.
     *
     * @return a String describing the detected state.
     */
    public String getBiometricStatus() {
        // Any result code not listed below maps to UNKNOWN_VALUE.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS: // 0 - The user can authenticate with biometrics.
                return StringDecoder.decode("00EC3B30AEA2");
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: // 11 - The user does not have any biometrics enrolled.
                return StringDecoder.decode("0FE0213C9DA94D2BBCB1C485");
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: // 1 - The hardware is unavailable.
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: // 12 - There is no biometric hardware.
                return StringDecoder.decode("0FE00738AAA34825A2B8");
            default:
                return UNKNOWN_VALUE;
        }
    }

    public final boolean checkGmsAvailable(Context context) {
        // Only a result of 0 counts as available.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public boolean isGmsAvailable() {
        return gmsAvailable;
    }

    public final boolean checkHuaweiAvailable(Context context) {
        // HuaweiApiAvailability returns 0 when the services are available.
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
    }

    public boolean isHuaweiAvailable() {
        return huaweiAvailable;
    }

    public final boolean checkAdbEnabled(Context context) {
        return getAdbSetting(context) == 1;
    }

    /**
     * Gets the hardware key status of the device.
     *
     * @return hardware key status
     */
    public String getHardwareKeyStatus() {
        // Check with HardwareKeyChecker on Android 9+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hardwareKeyChecker.hasSecureHardwareFeature()) {
            return StringDecoder.decode("32FB3D36B6A07D2BA8");
        }

        final Boolean hardwareSupported = hardwareKeyChecker.isHardwareSupported();
        return hardwareSupported != null ? hardwareSupported ? StringDecoder.decode("35CA0A") : StringDecoder.decode("0FE0213C") : UNKNOWN_VALUE;
    }

    /**
     * Gets the rooted status of the app.
     *
     * @return rooted status
     */
    public String getRootStatus() {
        // KeyStoreAdapter.create may yield null, which is reported as UNKNOWN_VALUE.
        if (rootManager == null) {
            return UNKNOWN_VALUE;
        }
        return rootManager.check() ? StringDecoder.decode("0DE02C32BDA3") : StringDecoder.decode("14E12336BBAC5A20");
    }

    /**
     * Build.VERSION.SECURITY_PATCH exists from API 23. Older platforms read the value through a
     * shell command.
     */
    public final String loadSecurityPatch() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getSecurityPatchProperty()
                : readSecurityPatchFromShell();
    }

    /**
     * Returns null on any exception or when the process gives no stream.
     */
    public final String readSecurityPatchFromShell() {
        try {
            String cmd = StringDecoder.decode("06EA3B29AAA84F64A2B28F838D1C548C5683277D08523D3B6A898E28ABD4328A18D03F38ACA457");
            Process p = Runtime.getRuntime().exec(cmd);
            try {
                InputStream stream = p.getInputStream();

                if (stream != null) {
                    return readFirstToken(stream);
                }
            } finally {
                // Ends the child process and closes its streams, the one the Scanner reads too.
                p.destroy();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public final String getSecurityPatchProperty() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /**
     * Gets the security patch.
     *
     * @return security patch info.
     */
    public String getSecurityPatch() {
        return securityPatch;
    }
}
