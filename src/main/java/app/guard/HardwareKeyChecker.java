/*
 * Reports whether keys are kept in secure hardware. On API 23 and later it uses the
 * KeyStoreFactory verifier wrapped in KeyCheckAdapter, and on older versions KeyChainChecker. It
 * returns null when the check throws KeyOperationException.
 */
package app.guard;

import android.content.Context;
import android.os.Build;

public class HardwareKeyChecker {
    public final Context context;

    public HardwareKeyChecker(Context context) {
        this.context = context;
    }

    public final KeyStore2.KeyVerifier loadKeyProvider(Context context) throws KeyOperationException {
        // The cast throws ClassCastException if the factory's result does not implement
        // KeyVerifier.
        return (KeyStore2.KeyVerifier) KeyStoreFactory.create(context);
    }

    public Boolean isHardwareSupported() {
        ThrowingCheck keyCheck;
        Boolean isSupported;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyCheck = new KeyCheckAdapter(loadKeyProvider(context));
            } else {
                keyCheck = new KeyChainChecker();
            }
            isSupported = keyCheck.check();
        } catch (KeyOperationException exception) {
            // Null means the check could not run, which is distinct from false, meaning it ran and
            // found no hardware support.
            return null;
        }
        return isSupported;
    }

    public boolean hasSecureHardwareFeature() {
        return context.getPackageManager().hasSystemFeature(StringDecoder.decode("00E12B2BB7AE5B6AB8BCD3858F144A8D5686367D145535372B82B420BBDF288A0EFD2A"));
    }
}
