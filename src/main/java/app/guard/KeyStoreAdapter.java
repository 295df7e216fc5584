/*
 * Wraps a KeyStore2.KeyVerifier so callers get booleans instead of KeyOperationException: a failed
 * check or validity read counts as false, and a failed delete is dropped. create casts the
 * factory's result to KeyVerifier before wrapping it.
 */
package app.guard;

import android.content.Context;

/**
 * The library's key on the platform key store, with calls that never throw.
 */
public final class KeyStoreAdapter {

    public final KeyStore2.KeyVerifier keyStore;

    public KeyStoreAdapter(KeyStore2.KeyVerifier keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * @return null when no key store can be had
     */
    public static KeyStoreAdapter create(Context context) {
        try {
            return new KeyStoreAdapter((KeyStore2.KeyVerifier) KeyStoreFactory.create(context));
        } catch (KeyOperationException e) {
            return null;
        }
    }

    /**
     * KeyCheckAdapter's check; false when it fails.
     */
    public boolean check() {
        try {
            // Builds a new KeyCheckAdapter on every call, so no state carries between checks.
            return new KeyCheckAdapter(keyStore).check();
        } catch (KeyOperationException e) {
            return false;
        }
    }

    public boolean isKeyValid() {
        try {
            // A read that throws can't be told apart from an invalid key; both give false.
            return keyStore.isKeyValid();
        } catch (KeyOperationException e) {
            return false;
        }
    }

    public void deleteKey() {
        try {
            keyStore.deleteKey();
        } catch (KeyOperationException ignored) {
        }
    }
}
