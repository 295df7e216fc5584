/*
 * Reads the package name and version name once, at construction, while the identifier is fetched
 * from secure settings on every call, so a change to it shows up on the next call.
 */
package app.guard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * The app's facts, read from its Context.
 */
public class AppConfig {

    public final Context context;
    public final String packageName;
    public final String versionName;

    public AppConfig(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        String version;
        try {
            // Flags 0 asks for no extra package details; only versionName is taken from the
            // result.
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves versionName null, and AppInfoJson then drops that key,
            // because put with null removes a mapping.
            version = null;
        }
        this.versionName = version;
    }

    /**
     * The ANDROID_ID this app sees on this device, read anew on each call; null when unset. It
     * changes when the app's data is moved to another device or signing key.
     */
    public String getIdentifier() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
