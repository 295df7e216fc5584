/*
 * Manages a symmetric secret key held in a java.security.KeyStore. createEntry fills a random byte
 * array and wraps it as a SecretKeySpec, createProtectionParameter builds the KeyProtection
 * constraints it is imported with, and initCipher exercises a loaded key by initializing a Cipher.
 * isKeyUsable runs loadKeyInfo, which fetches the key through the inherited getKey and asks a
 * SecretKeyFactory for its KeyInfo. It rejects the key unless its purposes, size and algorithm
 * equal the SecretKeyParams, and only then reads the secure-hardware flag. SecretKeyParams carries
 * the expected values shared by creation and checking, so both sides agree on them.
 */
package app.guard;

import android.annotation.SuppressLint;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyEntry extends BaseKeyStoreKey implements KeyStore2.KeyVerifier {
    /**
     * Held as the narrowed SecretKeyParams type so that size, purposes, block modes and paddings
     * can be read without casting the params handed to super.
     */
    public final SecretKeyParams secretKeyParams;

    public AesKeyEntry(SecretKeyParams secretKeyParams, KeyStore keyStore) {
        super(secretKeyParams, keyStore);
        this.secretKeyParams = secretKeyParams;
    }

    @Override
    public boolean isKeyUsable() throws KeyOperationException {
        // loadKeyInfo throws KeyOperationException when the stored key does not match the params,
        // so a mismatched key fails before the hardware flag is read.
        KeyInfo info = loadKeyInfo();
        return info.isInsideSecureHardware();
    }
    @Override
    public Key toKey(KeyStore.Entry entry) {
        // The cast relies on the entry matching getEntryClass; any other entry type fails with
        // ClassCastException.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
        return secretKeyEntry.getSecretKey();
    }
    @Override
    public KeyStore.Entry createEntry(Date startDate) {
        // getKeySize is in bytes, matching checkKeyInfo. For example, 32 gives a random 32-byte key.
        byte[] keyData = new byte[secretKeyParams.getKeySize()];
        new SecureRandom().nextBytes(keyData);
        // The key label doubles as the SecretKeySpec algorithm name, which is the same string
        // checkKeyInfo later compares against key.getAlgorithm().
        SecretKeySpec key = new SecretKeySpec(keyData, secretKeyParams.getKeyLabel());
        return new KeyStore.SecretKeyEntry(key);
    }
    @SuppressLint("WrongConstant")
    @Override
    public KeyStore.ProtectionParameter createProtectionParameter(Date startDate) {
        KeyProtection.Builder builder = new KeyProtection.Builder(secretKeyParams.getPurposes());
        builder.setBlockModes(secretKeyParams.getBlockModes());
        builder.setEncryptionPaddings(secretKeyParams.getEncryptionPaddings());
        builder.setUserAuthenticationRequired(false);
        builder.setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE);
        return builder.build();
    }
    @Override
    public void initCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(StringDecoder.decode("20CA1C769B857C6B9EB2F1809C1151861F"));
        // Only initialization happens and no data is encrypted, so the call confirms the key works
        // with this transformation; failures surface as the declared exceptions.
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }
    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }
    public final KeyInfo getKeyInfo(SecretKey key) throws KeyOperationException {
        KeyInfo info;
        try {
            // Keystore-backed keys expose KeyInfo through a SecretKeyFactory for the key's own
            // algorithm from a named provider, not through the key object itself.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(key.getAlgorithm(), StringDecoder.decode("202277B8F43B4F883F0AD7EBF98CA7"));
            info = (KeyInfo) keyFactory.getKeySpec(key, KeyInfo.class);
        } catch (InvalidKeySpecException exception) {
            // Spec failures are reported as key errors, while a missing algorithm or provider is
            // reported as an initialization error, both through base-class helpers.
            throw super.createKeyError(exception);
        } catch (NoSuchAlgorithmException | NoSuchProviderException exception) {
            throw super.createInitError(exception);
        }
        return info;
    }
    public final void checkKeyInfo(Key key, KeyInfo info) throws KeyOperationException {
        int purposes = info.getPurposes();
        // KeyInfo reports bits and the params hold bytes, so the size is divided by 8: 256 bits
        // becomes 32, matching a params key size of 32.
        int keySize = info.getKeySize() / 8;
        String algorithm = key.getAlgorithm();
        // Purposes must match exactly as a bit set; a key that merely includes the requested
        // purposes plus others is rejected with -7779.
        if (purposes != secretKeyParams.getPurposes() || keySize != secretKeyParams.getKeySize() || !secretKeyParams.getKeyLabel().equals(algorithm)) {
            throw new KeyOperationException(-7779, null);
        }
    }
    public final KeyInfo loadKeyInfo() throws KeyOperationException {
        Key key = getKey();
        KeyInfo info = getKeyInfo((SecretKey) key);
        // The returned KeyInfo has already passed checkKeyInfo, so callers can rely on it
        // describing a key of the configured shape.
        checkKeyInfo(key, info);
        return info;
    }
    public static class SecretKeyParams extends KeyParams {
        public final int keySize;
        public final int purposes;
        public final String blockModes;
        public final String encryptionPaddings;

        public SecretKeyParams(String keyLabel, int keySize, String keyAlias, int purposes, String blockModes, String encryptionPaddings) {
            super(keyAlias, keyLabel);
            // Zero or negative sizes are rejected here so that createEntry never allocates an
            // empty or invalid key array.
            if (keySize <= 0)
                throw new IllegalArgumentException(StringDecoder.decode("0DEA213EACAF1F34B1AFC08CD8184D9B0CD5206A5B5C2030258E8E39FED2339F0FAF7F"));
            this.keySize = keySize;
            this.purposes = purposes;
            this.blockModes = blockModes;
            this.encryptionPaddings = encryptionPaddings;
        }
        public int getKeySize() {
            return keySize;
        }
        public int getPurposes() {
            return purposes;
        }
        public String getBlockModes() {
            return blockModes;
        }
        public String getEncryptionPaddings() {
            return encryptionPaddings;
        }
    }
}
