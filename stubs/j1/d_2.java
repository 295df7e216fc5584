package j1;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check, under the name DeviceInfo calls: 0 when
 * the Play services package is installed, else 1 (missing).
 */
public final class d_2 {

    public static final String PACKAGE = "com.google.android.gms";

    public static d_2 k() {
        return new d_2();
    }

    public int e(Context context) {
        return availability(context, PACKAGE);
    }

    /**
     * 0 when the package is installed, else 1.
     */
    public static int availability(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
