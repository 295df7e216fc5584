/*
 * Names one key in one private SharedPreferences file and reads it, opening the file by name on
 * each read; nothing here writes to it.
 */
package app.guard;

import android.content.Context;

/**
 * One value in a private preferences file of its own.
 */
public final class SecureStorage {

    public final Context context;
    public final String fileName;
    public final String key;

    public SecureStorage(Context context, String fileName, String key) {
        this.context = context;
        this.fileName = fileName;
        this.key = key;
    }

    /**
     * @return the stored value, or null when none was written
     */
    public String read() {
        // A file that doesn't exist reads as empty, so it also gives null.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
    }
}
