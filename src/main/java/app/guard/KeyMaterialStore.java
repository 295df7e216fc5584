/*
 * Persists key material in HashedPrefs under two fixed preference names. Private key data is
 * stored as the caller's string, and a public key as Base64 of its encoded form, which
 * loadPublicKey decodes back through a KeyFactory. Both loaders return null when nothing was
 * stored, and loadPublicKey also returns null on any decoding or factory failure.
 */
package app.guard;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class KeyMaterialStore {
    public static final String PRIVATE_KEY_PREF = StringDecoder.decode("03B8AC2B31D3110AE2BF4C3BF1F1B110A15D");
    public static final String PUBLIC_KEY_PREF = StringDecoder.unwrap(StringDecoder.unpack("03E6213DB1A9581BA0A8C38D911667831D8C"));
    public final HashedPrefs storage;

    public KeyMaterialStore(Context context) {
        storage = new HashedPrefs(context);
    }

    public void storePrivateKeyData(String keyData) {
        storage.putString(PRIVATE_KEY_PREF, keyData);
    }

    public void storePublicKey(PublicKey publicKey) {
        // NO_WRAP keeps the text on one line and matches the flag used when loadPublicKey decodes
        // it.
        String encoded = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        storage.putString(PUBLIC_KEY_PREF, encoded);
    }

    public boolean hasPrivateKey() {
        return storage.hasKey(PRIVATE_KEY_PREF);
    }

    public String loadPrivateKeyData() {
        // Checked first so that a missing entry yields null without calling getString.
        if (!storage.hasKey(PRIVATE_KEY_PREF)) {
            return null;
        }
        return storage.getString(PRIVATE_KEY_PREF);
    }

    public PublicKey loadPublicKey() {
        if (!storage.hasKey(PUBLIC_KEY_PREF)) {
            return null;
        }
        String encoded = storage.getString(PUBLIC_KEY_PREF);
        byte[] publicKeyBytes = Base64.decode(encoded, Base64.NO_WRAP);
        PublicKey publicKey;
        try {
            // The stored key must belong to this algorithm; an encoding for any other algorithm
            // makes generatePublic throw, and the method returns null.
            KeyFactory keyFactory = KeyFactory.getInstance(StringDecoder.unwrap(StringDecoder.unpack("33DC0E")));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            return null;
        }
        return publicKey;
    }
}
