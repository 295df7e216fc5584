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
     * An invalid key is created anew through createKey first, so the result reflects the state
     * after that.
     */
    @Override
    public boolean check() throws KeyOperationException {
        if (!keyManager.isKeyValid()) {
            keyManager.createKey();
        }

        return keyManager.isKeyUsable();
    }
}
