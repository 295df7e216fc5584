/*
 * Checks two things on each run and reports them as one ProbeResult. One is whether the app
 * identifier still matches the one saved on first use. The other is whether a 2048-bit key pair in
 * the KeyStore still matches a separately stored copy of its public key. execute leads to
 * performCheck, which wraps checkStatus in check and passes the outcome to report, and checkStatus
 * runs hasIdentifierChanged before checkKeyState. KeyMaterialStore holds the saved identifier and
 * the public key copy between runs, and most failures are swallowed and end as a passing KeyState.
 */
package app.guard;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * A check that verifies the key pair stored in the Android KeyStore and detects a changed identifier.
 */
public class KeyIntegrityCheck extends ResultHandler {

    /**
     * java.security.KeyStore provider name
     */
    public static final String PROVIDER_NAME = StringDecoder.xorDecode(StringDecoder.hexToBytes("20E12B2BB7AE5B0FB5A4F29597075D"));

    /**
     * The name we use to store the key pair in the device keystore.
     */
    public static final String ALIAS = StringDecoder.decode("35EE232ABDA47D2DBEB9C88F9F");

    /**
     * Both ciphers in verifyRoundTrip use this transformation. On API 23+ the private key accepts
     * only the encryption paddings set in generateKeyPair, so the two must name the same padding.
     */
    public static final String TRANSFORMATION = StringDecoder.xorDecode(StringDecoder.hexToBytes("33DC0E769D847D6B8096E2B2C925598C1C9C2C68"));

    /**
     * A key storage
     */
    public final KeyMaterialStore keyStorage;
    /**
     * Source of the current identifier that hasIdentifierChanged compares.
     */
    public final AppConfig identifierProvider;

    public KeyIntegrityCheck(ReportDispatcher reportMonitor, ReportSink logger, Context context, AppConfig identifierProvider) {
        super(reportMonitor, logger);

        this.keyStorage = new KeyMaterialStore(context);
        this.identifierProvider = identifierProvider;
    }

    /**
     * Runs this check in the deferred pass, whatever the device.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void execute(Context context) {
        performCheck(context);
    }

    /**
     * Result of the key state check.
     */
    public static class KeyState {
        public final boolean needsRebuild;
        public final boolean needsRecheck;

        /**
         * Constructor marking the current key state.
         *
         * @param needsRebuild true if the stored key failed the round-trip check.
         * @param needsRecheck true if the key was missing from the KeyStore.
         */
        public KeyState(boolean needsRebuild, boolean needsRecheck) {
            this.needsRebuild = needsRebuild;
            this.needsRecheck = needsRecheck;
        }
    }

    public final KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore) {
        try {
            // Any lookup failure, or an entry of another class, yields null, which checkKeyState
            // treats like a missing key and regenerates.
            final KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);

            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public final void generateKeyPair(KeyStore keyStore, Context context) {
        try {
            // Remove previous key, if it exists
            if (keyStore.containsAlias(ALIAS)) {
                keyStore.deleteEntry(ALIAS);
            }

            // Generate a key pair for encryption and decryption
            final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(StringDecoder.xorDecode(StringDecoder.hexToBytes("33DC0E")),
                    PROVIDER_NAME
            );

            final AlgorithmParameterSpec algorithmParameterSpec;

            // KeyGenParameterSpec exists from API 23 and pins the purposes, padding and no user
            // authentication. Older releases fall back to KeyPairGeneratorSpec, which needs the
            // Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                algorithmParameterSpec = new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(2048)
                        .setEncryptionPaddings(StringDecoder.xorDecode(StringDecoder.hexToBytes("31C40C0AE9975E20B4B4CF86")))
                        .setUserAuthenticationRequired(false)
                        .build();
            } else {
                algorithmParameterSpec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(ALIAS)
                        .setKeySize(2048)
                        .build();
            }

            kpGenerator.initialize(algorithmParameterSpec);
            final KeyPair kp = kpGenerator.generateKeyPair();
            final PublicKey publicKey = kp.getPublic();

            // The public key copy is saved only when the new pair actually landed under the alias;
            // otherwise any old copy stays.
            if (keyStore.containsAlias(ALIAS)) {
                keyStorage.storePublicKey(publicKey);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Encrypts with the separately stored public key and decrypts with the KeyStore private key.
     * Equal text means both belong to one pair, and a padding failure on decryption means they
     * don't. Any other exception returns true, so cipher failures count as a pass.
     */
    public final boolean verifyRoundTrip(PublicKey publicKey, KeyStore.PrivateKeyEntry privateKey, String sampleText) {
        try {
            final Cipher pbCipher = Cipher.getInstance(TRANSFORMATION);
            pbCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // A UUID string is 36 ASCII characters, so 36 bytes, well under the 256-byte block of
            // the 2048-bit keys generated here.
            final byte[] encrypted = pbCipher.doFinal(sampleText.getBytes(StandardCharsets.UTF_8));

            final Cipher pvCipher = Cipher.getInstance(TRANSFORMATION);
            pvCipher.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
            final byte[] decrypted = pvCipher.doFinal(encrypted);

            final String decryptedSampleText = new String(decrypted, StandardCharsets.UTF_8);

            return sampleText.equals(decryptedSampleText);
        } catch (BadPaddingException mismatch) {
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    public final KeyState checkKeyState(Context context) {
        try {
            final KeyStore keyStore = KeyStore.getInstance(PROVIDER_NAME);
            // load(null), with no stream or password, must come before any alias lookup, or those
            // calls throw KeyStoreException.
            keyStore.load(null);

            final PublicKey publicKey = keyStorage.loadPublicKey();

            // No saved public key means a first run or lost storage. The code falls through to
            // generateKeyPair and reports no problem.
            if (publicKey != null) {
                // A saved public key with no KeyStore entry means the pair disappeared. It is
                // recorded, rebuilt and reported through needsRecheck.
                if (!keyStore.containsAlias(ALIAS)) {
                    record(StringDecoder.xorDecode(StringDecoder.hexToBytes("05E62B12BDBE6C30BFAFC4A29014568F1D")),
                            StringDecoder.xorDecode(StringDecoder.hexToBytes("00E32638ABE7512BA4FDC78E8D1B5C"))
                    );
                    generateKeyPair(keyStore, context);
                    return new KeyState(false, true);
                }

                final KeyStore.PrivateKeyEntry privateKey = getPrivateKeyEntry(keyStore);

                if (privateKey != null) {
                    // A fresh random UUID serves as plaintext on each run. A mismatch sets
                    // needsRebuild.
                    if (!verifyRoundTrip(publicKey, privateKey, UUID.randomUUID().toString())) {
                        record(StringDecoder.xorDecode(StringDecoder.hexToBytes("05E62B12BDBE6C30BFAFC4A29014568F1D")),
                                StringDecoder.xorDecode(StringDecoder.hexToBytes("0AEA3629B9AE4D64BDB4D28C99015B80"))
                        );

                        return new KeyState(true, false);
                    }
                    return new KeyState(false, false);
                }
            }

            // Reached on a first run and when the alias holds no private key entry. Both cases get
            // a new pair and a passing state.
            generateKeyPair(keyStore, context);
        } catch (Exception ignored) {
        }

        return new KeyState(false, false);
    }

    private ProbeResult checkStatus(Context context) {
        final boolean noChange = !hasIdentifierChanged();
        final KeyState keyState = checkKeyState(context);

        // Each argument is true when its part passed: identifier unchanged, round trip matched,
        // key present. Example: a missing alias gives KeyState(false, true), so the arguments are
        // (noChange, true, false).
        return new ProbeResult(noChange, !keyState.needsRebuild, !keyState.needsRecheck);
    }

    public void performCheck(Context context) {
        super.report(check(() -> checkStatus(context)));
    }

    public final boolean hasIdentifierChanged() {
        final String keyIdentifier = identifierProvider.getIdentifier();

        // Without a current identifier there is nothing to compare, and storage is left untouched.
        if (keyIdentifier == null) {
            return false;
        }

        if (keyStorage.hasPrivateKey()) {
            final String savedKeyIdentifier = keyStorage.loadPrivateKeyData();

            if (!keyIdentifier.equals(savedKeyIdentifier)) {
                record(StringDecoder.decode("05E62B18B6A34D2BB9B9E885BB1D59861F90"),
                        StringDecoder.xorDecode(StringDecoder.hexToBytes("2EE32B63F8")) + savedKeyIdentifier + StringDecoder.xorDecode(StringDecoder.hexToBytes("4DAF213CAFFD1F")) + keyIdentifier
                );

                return true;
            }
        } else {
            // The first identifier seen is saved, and later runs compare against it. The saved
            // value is never replaced here, so after a change every later run keeps reporting it.
            keyStorage.storePrivateKeyData(keyIdentifier);
        }

        return false;
    }
}
