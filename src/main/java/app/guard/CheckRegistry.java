/*
 * Builds a fixed list of five checks and keeps direct handles to the ones that callers and tests
 * reach for. The flag-writing checks share the caller's flag store, and every check shares one
 * ReportSink. A missing key store leaves null at index 3 instead of shortening the list, so
 * KeyIntegrityCheck stays at index 2.
 */
package app.guard;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Creates every check with the dispatcher, the caller's flag store and one ReportSink.
 */
public final class CheckRegistry {

    public final ReportSink reportSink = new ReportSink();
    public final HookDetector hookDetector;
    public final HashedPrefs cacheCleaner;
    public final SignatureVerifier signatureVerifier;
    public final KeyStoreAdapter keyStore;
    public final List<Check> checks;

    /**
     * The cache cleaner is the key integrity check's own HashedPrefs, so the prefs are opened once.
     * The signature check allows this app's package name and knows no signature hash. The key
     * check is left out (null) when there is no key store.
     */
    public CheckRegistry(Context context, BitFlagStore settings, ReportDispatcher core, KeyEntryConfig crypto) {
        hookDetector = new HookDetector(core, settings, reportSink);
        // Uses the dispatcher's DeviceInfo for its AppConfig, so core must already hold a
        // DeviceInfo.
        KeyIntegrityCheck keyIntegrityCheck = new KeyIntegrityCheck(core, reportSink, context, core.deviceInfo.appConfig);
        // The registry holds the same HashedPrefs instance that the check uses, not a second one.
        cacheCleaner = keyIntegrityCheck.keyStorage.storage;
        signatureVerifier = new SignatureVerifier(core, settings, reportSink, new ProbeConfig(context.getPackageName(),
                null, new String[0], null, PlaceholderConstants.PLACEHOLDER, PlaceholderConstants.PLACEHOLDER));
        // null when KeyStoreFactory can't get a key store, for example when the provider isn't
        // registered.
        keyStore = KeyStoreAdapter.create(context);
        checks = Arrays.asList(hookDetector, signatureVerifier, keyIntegrityCheck,
                keyStore == null ? null : new KeyCheckRunner(keyStore, settings, reportSink),
                new DisabledCheck(core, context));
    }

    public List<Check> getChecks() {
        // This is an Arrays.asList view, so its size is fixed: add and remove throw, and the null
        // slot can't be taken out.
        return checks;
    }
}
