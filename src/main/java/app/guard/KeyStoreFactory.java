/*
 * Loads the key store of the provider named by BaseKeyStoreKey.PROVIDER_NAME and wraps it in an
 * AesKeyEntry for an encrypt-and-decrypt, CBC, no-padding AES key of size 32 under one fixed
 * alias. Any failure, including a missing provider, becomes one KeyOperationException.
 */
package app.guard;

import android.content.Context;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

/**
 * Opens the library's secret key entry on the platform key store.
 */
public final class KeyStoreFactory {

    public static final String KEY_ALIAS = "app.guard.key";

    /**
     * @throws KeyOperationException -7772 when no key store can be had
     */
    public static KeyStore2 create(Context context) throws KeyOperationException {
        try {
            KeyStore keyStore = KeyStore.getInstance(BaseKeyStoreKey.PROVIDER_NAME);
            // The key store must be loaded before entries can be read; this provider takes no
            // stream or password.
            keyStore.load(null);
            return new AesKeyEntry(new AesKeyEntry.SecretKeyParams(KeyProperties.KEY_ALGORITHM_AES, 32, KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT,
                    KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_NONE), keyStore);
        } catch (Exception e) {
            // Every cause is folded into the one code, with the original kept as the cause.
            throw new KeyOperationException(-7772, "no key store", e);
        }
    }
}
