package app.guard;

import android.content.Context;

/**
 * A Runnable that runs the checks and hands the loaded key store to the report sink.
 */
public final class ChecksRunnable implements Runnable {

    public final CheckRegistry config;
    public final Context context;
    public final KeyStore2 cachedInfo;

    public ChecksRunnable(CheckRegistry config, Context context) {
        this.config = config;
        this.context = context;
        // The key store is loaded here in the constructor, on the creating thread, not when run
        // executes.
        this.cachedInfo = loadInfo(context);
    }

    /**
     * Attempt to load current info.
     *
     * @param context Android context
     * @return KeyStore, or null if it cannot be loaded
     */
    public final KeyStore2 loadInfo(Context context) {
        try {
            return KeyStoreFactory.create(context);
        } catch (KeyOperationException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        config.hookDetector.scanInstalledPackages(context);
        config.cacheCleaner.deleteLegacyFile(context);
        config.signatureVerifier.runCheck(context);
        // Pending reports are flushed before the key is deleted and the cached store is stored and
        // sent.
        if (config.reportSink != null) {
            config.reportSink.flush();
        }

        // With no cached store, the key is kept and nothing is stored or sent.
        if (this.cachedInfo != null) {
            config.keyStore.deleteKey();
            if (config.reportSink != null) {
                config.reportSink.store(cachedInfo);
                config.reportSink.send(cachedInfo);
            }
        }
    }
}
