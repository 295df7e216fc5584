/*
 * Holds two static look-ups over the package manager, each returning the first match in iteration
 * order. findName treats the order of packageNames as priority, and findPair follows whatever
 * order getInstalledPackages gives, so with two matching packages the one listed first wins.
 */
package app.guard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Pair;

/**
 * Package manager look-ups for SignatureVerifier.
 */
public final class PackageLookup {

    /**
     * The installer look-up: the name of the package that installed the first of the given
     * packages that has one; null when none is installed or none has an installer.
     */
    public static String findName(Context context, String[] packageNames) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                // Throws IllegalArgumentException for a name that isn't installed; catching it
                // lets the loop try the next name.
                String installer = pm.getInstallerPackageName(packageName);
                if (installer != null) {
                    return installer;
                }
            } catch (IllegalArgumentException notInstalled) {
            }
        }
        return null;
    }

    /**
     * The trusted-signer look-up: the first installed package other than this app that is signed
     * with one of the given signature hashes, with that hash; null when there is none. A hash that
     * can't be computed matches nothing.
     */
    public static Pair<String, String> findPair(Context context, String[] signatureHashes) {
        // Without GET_SIGNATURES, info.signatures stays null and every package would be skipped.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            // Skipping this app keeps its own signature from counting as a trusted signer.
            if (info.packageName.equals(context.getPackageName()) || info.signatures == null) {
                continue;
            }
            for (Signature signature : info.signatures) {
                try {
                    String hash = SignatureVerifier.hashSignature(signature);
                    for (String trusted : signatureHashes) {
                        // Compared without case, so "AB01" matches "ab01"; every entry in
                        // signatureHashes must be non-null.
                        if (trusted.equalsIgnoreCase(hash)) {
                            return Pair.create(info.packageName, hash);
                        }
                    }
                } catch (ErrorCodeException unknown) {
                }
            }
        }
        return null;
    }
}
