package app.guard;

/**
 * The class providing check adapter for the key.
 */
public class KeyCheckAdapter implements ThrowingCheck {

    public final KeyStore2.KeyVerifier keyManager;

    public KeyCheckAdapter(KeyStore2.KeyVerifier keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * An invalid key is reset through deleteKey first, so the result reflects the state after that
     * reset.
     */
    @Override
    public boolean check() throws KeyOperationException {
        if (!keyManager.isKeyValid()) {
            keyManager.deleteKey();
        }

        return keyManager.isKeyUsable();
    }
}
