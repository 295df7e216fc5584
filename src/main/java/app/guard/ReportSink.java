/*
 * Entries are strings of the level, a space and the message. flushed counts how many entries have
 * gone to the log, so each flush writes only the new ones. send reads the key store's validity and
 * logs it at level 1, using the error code when the read fails.
 */
package app.guard;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks' logger and evidence store. Entries stay pending until flush writes them to the
 * Android log; they are kept after that. store keeps a key store as evidence, and send adds an
 * entry with its key state.
 */
public class ReportSink {

    public static final String TAG = ReportSink.class.getSimpleName();

    public final List<String> entries = new ArrayList<>();
    public final List<KeyStore2> stored = new ArrayList<>();
    /**
     * Never goes down, so no entry is written to the log twice; entries must only be appended for
     * this index to stay correct.
     */
    public int flushed;

    public synchronized void log(int level, String message) {
        entries.add(level + " " + message);
    }

    public synchronized void flush() {
        for (; flushed < entries.size(); flushed++) {
            Log.i(TAG, entries.get(flushed));
        }
    }

    public synchronized void store(KeyStore2 keyStore) {
        stored.add(keyStore);
    }

    /**
     * Not synchronized: the validity read runs without the lock, which log then takes.
     */
    public void send(KeyStore2 keyStore) {
        String state;
        try {
            state = String.valueOf(keyStore.isKeyValid());
        } catch (KeyOperationException e) {
            // A failed read is logged by its code, as "1 key valid: " followed by the number.
            state = String.valueOf(e.getErrorCode());
        }
        log(1, "key valid: " + state);
    }
}
