package app.guard;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import app.util.ByteArrays;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Signature verification protection check.
 * <p>
 * Checks the package name, the signing certificates, two package lookups
 * and a global setting on releases before Android O.
 */
public final class SignatureVerifier extends ReportingCheck {

    public final ProbeConfig signatureConfig;

    public SignatureVerifier(ReportDispatcher reporter, BitFlagStore flagStore, ReportSink evidenceStore, ProbeConfig signatureConfig) {
        super(reporter, flagStore, evidenceStore);
        this.signatureConfig = signatureConfig;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void execute(Context context) {
        runCheck(context);
    }

    public void runCheck(Context context) {
        report(check(() -> evaluateSignatures(context)));
    }

    /**
     * The global setting result only goes to setEmulatorAllowed. The variable is then reused for
     * the signature result, and the flag is applied from that result before the package name check
     * can add to it.
     */
    private ProbeResult evaluateSignatures(Context context) {
        boolean successive;
        successive = isGlobalSettingEnabledBeforeO(context);
        setEmulatorAllowed(successive);

        Signature[] signatures = getSignatures(context);
        successive = recordSignatures(signatures);
        applyFlag(successive);

        successive |= checkPackageName(context, context.getPackageName());
        boolean successful = checkInstaller(context);
        successful |= checkTrustedSigners(context);

        return new ProbeResult(!successive, !successful, true);
    }

    /**
     * Checks if the app package name is correct.
     *
     * @param context     context
     * @param packageName package name
     * @return true, if compromised
     */
    public final boolean checkPackageName(Context context, String packageName) {
        // With an empty name list, every package name fails.
        for (String allowed : signatureConfig.getPrimaryNames()) {
            if (allowed.equals(packageName)) {
                return false;
            }
        }
        record(StringDecoder.decode("08E12C36AAB55A27A48DC08293145F8D36942F6A"), context.getPackageName());
        return true;
    }

    /**
     * A non-null name from PackageLookup.findName is recorded and counts as a failure.
     */
    public final boolean checkInstaller(Context context) {
        String installer = PackageLookup.findName(context, signatureConfig.getPrimaryNames());
        if (installer != null) {
            record(StringDecoder.decode("08E12C36AAB55A27A48DC08293145F8D36942F6A355A263C329F"), installer);
            return true;
        }
        return false;
    }

    /**
     * Any non-null pair counts as a failure; it is recorded only when its first element is
     * present.
     */
    public final boolean checkTrustedSigners(Context context) {
        Pair found = PackageLookup.findPair(context, signatureConfig.getAliases());
        if (found != null) {
            if (found.first != null) {
                record(StringDecoder.decode("09EE3C10B6B15E28B9B9F2889F1B599C0D87274B125C372630B48A3FB7D03E"), (String) found.first);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the global setting, only on releases before Android O.
     *
     * @param context {@link Context}
     * @return true if enabled.
     */
    public final boolean isGlobalSettingEnabledBeforeO(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isGlobalSettingEnabled(context);
    }

    /**
     * Reads whether the global setting is enabled.
     *
     * @param context {@link Context}
     * @return true if enabled.
     */
    public final boolean isGlobalSettingEnabled(Context context) {
        return readGlobalSetting(context) == 1;
    }

    public final int readGlobalSetting(Context context) {
        ContentResolver cr = context.getContentResolver();
        // An unset value defaults to 0, which counts as disabled; only exactly 1 counts as
        // enabled.
        return Settings.Global.getInt(cr, StringDecoder.decode("08E13C2DB9AB531BBEB2CFBE95144A831D811D6E0B4B21"), 0);
    }

    /**
     * Checks that the app signature is valid and records every signature otherwise.
     *
     * @param signatures app signatures
     * @return true if signatures don't match
     */
    public final boolean recordSignatures(Signature[] signatures) {
        // Passes only with exactly one known signature. An empty array, as returned when the
        // package cannot be found, fails. More than one signature also fails, even if each one is
        // known.
        if (signatures.length == 1 && isKnownSignature(signatures[0])) {
            return false;
        } else {
            for (Signature signature : signatures) {
                // The hash is recorded before the certificate is parsed, so it is kept even if
                // parsing fails. A failure for one signature is ignored and the loop goes on.
                try {
                    String hash = hashSignature(signature);
                    record(StringDecoder.decode("09EE3C10B6B15E28B9B9F2889F1B599C0D87274B125C372630"), hash);
                    X509Certificate certificate = toX509Certificate(signature);
                    recordCertificate(StringDecoder.decode("02EA3D2DB1A15627B1A9C4A8961357"), certificate);
                } catch (Exception exception) {
                }
            }
        }
        return true;
    }

    // --- Utilities ---

    /**
     * Get the hash for a signature.
     *
     * @param signature {@link Signature}
     * @return String
     */
    public static String hashSignature(Signature signature) throws ErrorCodeException {
        byte[] key = digest(signature.toByteArray());
        // NO_WRAP keeps line breaks out of the string that is compared against the configured
        // aliases.
        String result = Base64.encodeToString(key, Base64.NO_WRAP);
        // Only the digest bytes are wiped; the returned Base64 string still carries the hash.
        ByteArrays.wipe(key);
        return result;
    }

    public static byte[] digest(byte[] bytes) throws ErrorCodeException {
        try {
            return MessageDigest.getInstance(StringDecoder.decode("32C70E74EAF209")).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm becomes an ErrorCodeException with code -8884, which
            // isKnownSignature treats as an unknown signature.
            throw new ErrorCodeException(-8884, StringDecoder.decode("24FD3D36AAE7482CB9B1C4C190144B80119B252F1F5A26346A"), e);
        }
    }

    /**
     * Gets the signatures.
     *
     * @param context {@link Context}
     * @return Signature array, empty if the package cannot be found
     */
    public final Signature[] getSignatures(Context context) {
        try {
            PackageInfo info = getPackageInfo(context);
            return info.signatures;
        } catch (PackageManager.NameNotFoundException packageManagerNameNotFoundException) {
            return new Signature[0];
        }
    }

    /**
     * Accesses and returns package info.
     *
     * @param context {@link Context}
     * @return PackageInfo
     * @throws PackageManager.NameNotFoundException if package cannot be found
     */
    public final PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    /**
     * Checks the signature hash with a list of allowed signatures.
     *
     * @param signature {@link Signature}
     * @return boolean
     */
    public final boolean isKnownSignature(Signature signature) {
        try {
            return matchesKnownSignature(signature);
        } catch (ErrorCodeException e) {
            return false;
        }
    }

    public final boolean matchesKnownSignature(Signature signature) throws ErrorCodeException {
        String hash = hashSignature(signature);

        for (String knownSignature : signatureConfig.getAliases()) {
            if (knownSignature.equalsIgnoreCase(hash))
                return true;
        }

        return false;
    }

    public static X509Certificate toX509Certificate(Signature signature) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode("39BA7F60"));
        ByteArrayInputStream inputStream = new ByteArrayInputStream(signature.toByteArray());
        return (X509Certificate) factory.generateCertificate(inputStream);
    }


}
