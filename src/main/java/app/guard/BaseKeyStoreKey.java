/*
 * Keeps one key in a java.security.KeyStore under the alias from params. Subclasses choose the
 * entry class, build the entry and its protection parameter, extract the Key and initialise a
 * cipher with it. getKey runs hasValidKey, getEntry, toKey and validateKey in turn, and createKey
 * writes a fresh entry through setEntry. Failures become KeyOperationException codes: -7772 for
 * store access and unexpected key errors, -7773 for a missing algorithm or padding, -7778 for an
 * absent key and -7779 for a permanently invalidated one. The constructor accepts only a KeyStore
 * whose provider name equals PROVIDER_NAME.
 */
package app.guard;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Base implementation for storing keys into Android KeyStore of various types.
 */
public abstract class BaseKeyStoreKey implements KeyStore2 {

    /**
     * java.security.KeyStore provider name
     */
    public static final String PROVIDER_NAME = StringDecoder.decode("20E12B2BB7AE5B0FB5A4F29597075D");

    /**
     * Parameters associated with the key currently stored into the KeyStore.
     */
    public final KeyParams params;
    public final KeyStore keyStore;

    public BaseKeyStoreKey(KeyParams params, KeyStore keyStore) {
        this.params = params;

        // A KeyStore from any other provider is rejected with IllegalArgumentException, so the
        // final keyStore field only ever holds that provider's store.
        if (!isProviderValid(keyStore)) {
            throw new IllegalArgumentException(StringDecoder.decode("31EE3C2ABDA31F31BEAED491881A4A9C1D9162641E4221212B888E"));
        }

        this.keyStore = keyStore;
    }

    @Override
    public boolean isKeyValid() throws KeyOperationException {
        // Only checks that an entry of the expected class exists under the alias. Whether a cipher
        // can be initialised with it is tested by getKey.
        return hasValidKey();
    }

    public KeyOperationException createKeyError(Exception cause) {
        return new KeyOperationException(
                -7778,
                StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"),
                cause
        );
    }

    /**
     * Any entry under the alias is overwritten with a fresh one from createEntry. The entry and its
     * protection parameter share the same notBefore instant.
     */
    @Override
    public void createKey() throws KeyOperationException {
        Date notBefore = new Date();
        setEntry(createEntry(notBefore), createProtectionParameter(notBefore));
    }

    @Override
    public Key getKey() throws KeyOperationException {
        // An alias holding an entry of another class also counts as missing here, so this path
        // throws -7778 instead of handing a wrong entry type to toKey.
        if (!hasValidKey()) {
            throw createKeyError(null);
        }

        Key key = toKey(getEntry());
        // Initialising a cipher is the usability test. A key that needs user authentication still
        // passes and is returned.
        validateKey(key);

        return key;
    }

    /**
     * Removes any entry under the alias. A KeyStoreException becomes error -7772.
     */
    @Override
    public void deleteKey() throws KeyOperationException {
        try {
            deleteEntry();
        } catch (KeyStoreException e) {
            throw createError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B4937382B8C8225B9863F9F15EE6F3FAAA85264BBB8D8928C1A4A8D"), e);
        }
    }

    /**
     * Shared by every KeyStore access failure and by unexpected key errors in validateKey, all
     * under code -7772.
     */
    public final KeyOperationException createError(String message, Exception cause) {
        return new KeyOperationException(-7772, message, cause);
    }

    public abstract Key toKey(KeyStore.Entry entry);

    public abstract KeyStore.Entry createEntry(Date notBefore) throws KeyOperationException;

    public final void validateKey(Key key) throws KeyOperationException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw createInitError(e);
        } catch (InvalidKeyException e) {
            // code to use if API level is higher than 23
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e instanceof UserNotAuthenticatedException) {
                // The key exists but the user must authenticate before it can be used, which this
                // method counts as valid.
                return;
            }
            // code to use if API level is higher than 23
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException) {
                throw createInvalidatedError();
            }

            // On API 23 itself both version tests are false, so those two exceptions land here too
            // and map to -7772 like any other key error.
            throw createError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B4D33392D9E8A3FB7C83CDE05EE3B38F8A15036BDFDCA8481064C870A90"), e);
        }
    }

    public final void setEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter parameter) throws KeyOperationException {
        try {
            keyStore.setEntry(params.getKeyAlias(), entry, parameter);
        } catch (KeyStoreException e) {
            throw createError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B48263A3693852CFEC23A8A00AF3B36F8AC5A3DA3A9CE939D"), e);
        }
    }

    public final boolean isProviderValid(KeyStore keyStore) {
        return PROVIDER_NAME.equals(keyStore.getProvider().getName());
    }

    public KeyOperationException createInitError(Exception cause) {
        return new KeyOperationException(
                -7773,
                StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE0AEA3679B1A9592BF0BBD38E9555538D01863660095E"),
                cause
        );
    }

    public abstract KeyStore.ProtectionParameter createProtectionParameter(Date notBefore);

    /**
     * Implementations report an unusable key by throwing InvalidKeyException. validateKey turns
     * its Android subclasses into a pass or -7779.
     */
    public abstract void initCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;

    public final boolean hasValidKey() throws KeyOperationException {
        try {
            return containsKeyEntry();
        } catch (KeyStoreException e) {
            throw createError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), e);
        }
    }

    public boolean containsKeyEntry() throws KeyStoreException {
        boolean hasAlias = keyStore.containsAlias(params.getKeyAlias());
        // entryInstanceOf answers false for an absent alias, so together the two tests require the
        // alias to hold an entry of the subclass's type.
        boolean correctEntryType = keyStore.entryInstanceOf(params.getKeyAlias(), getEntryClass());
        return hasAlias && correctEntryType;
    }

    public abstract Class<? extends KeyStore.Entry> getEntryClass();

    public KeyOperationException createInvalidatedError() {
        return new KeyOperationException(-7779, null);
    }

    public KeyStore.Entry getEntry() throws KeyOperationException {
        try {
            // Load the current entry
            return loadEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            // Throw proper error
            throw createError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), e);
        }
    }

    public KeyStore.Entry loadEntry() throws KeyOperationException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // Passes no protection parameter. A null entry becomes the -7778 missing-key error, which
        // getEntry lets through unchanged because it catches only the three KeyStore exceptions.
        KeyStore.Entry entry = keyStore.getEntry(params.getKeyAlias(), null);

        if (entry != null) {
            return entry;
        } else {
            throw createKeyError(null);
        }
    }

    public final void deleteEntry() throws KeyStoreException {
        keyStore.deleteEntry(params.getKeyAlias());
    }

    /**
     * Holds the alias that every KeyStore read and write in this class uses, plus a label.
     */
    public static class KeyParams {
        public final String keyAlias;
        public final String keyLabel;

        public KeyParams(String keyAlias, String keyLabel) {
            this.keyAlias = keyAlias;
            this.keyLabel = keyLabel;
        }

        public String getKeyLabel() {
            return keyLabel;
        }

        public String getKeyAlias() {
            return keyAlias;
        }
    }
}
