package app.guard;

import android.content.Context;

/**
 * A Runnable that runs the checks and hands the loaded key store to the report sink.
 */
public final class ChecksRunnable implements Runnable {

    public final CheckRegistry checks;
    public final Context context;
    public final KeyStore2 cachedKeyStore;

    public ChecksRunnable(CheckRegistry checks, Context context) {
        this.checks = checks;
        this.context = context;
        // The key store is loaded here in the constructor, on the creating thread, not when run
        // executes.
        this.cachedKeyStore = loadKeyStore(context);
    }

    /**
     * Attempts to load the key store.
     *
     * @param context Android context
     * @return KeyStore, or null if it cannot be loaded
     */
    public final KeyStore2 loadKeyStore(Context context) {
        try {
            return KeyStoreFactory.create(context);
        } catch (KeyOperationException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        checks.hookDetector.scanInstalledPackages(context);
        checks.cacheCleaner.deleteLegacyFile(context);
        checks.signatureVerifier.runCheck(context);
        // Pending reports are flushed before the key is deleted and the cached store is stored and
        // sent.
        if (checks.reportSink != null) {
            checks.reportSink.flush();
        }

        // With no cached store, the key is kept and nothing is stored or sent.
        if (this.cachedKeyStore != null) {
            checks.keyStore.deleteKey();
            if (checks.reportSink != null) {
                checks.reportSink.store(cachedKeyStore);
                checks.reportSink.send(cachedKeyStore);
            }
        }
    }
}
