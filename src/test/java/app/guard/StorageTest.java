/*
 * Checks the app's SharedPreferences-based stores under Robolectric by reading back the files and
 * entries they leave. PrefsStore keeps its data under a name derived from a list, leaves one
 * marker file under PrefsStore.dirPath and finds that name again, so a second instance reads what
 * the first wrote. HashedPrefs, DeviceIdStore and KeyMaterialStore are checked for values
 * surviving a new instance, and for clearing or dropping what they can't use.
 */
package app.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    public final Application app = RuntimeEnvironment.getApplication();
    public final String[] names = {"a", "b"};

    /**
     * Path of a file a store leaves for a name: the app's data directory (the files dir's parent),
     * then PrefsStore.dirPath, the name and PrefsStore.fileExtension.
     */
    public File marker(String name) {
        return new File(app.getFilesDir().getParent() + PrefsStore.dirPath + name + PrefsStore.fileExtension);
    }

    public int markers() {
        // Counts every file in the directory, whatever its extension; list() gives null when the
        // directory is missing, so call this only after something has been written there.
        return new File(app.getFilesDir().getParent() + PrefsStore.dirPath).list().length;
    }

    @Test
    public void prefsStoreKeepsTheNameItPicked() {
        PrefsStore first = new PrefsStore(app, "base", names);
        first.putString("k", "v");
        assertEquals(1, markers());
        // The picked name starts with a listed entry but is longer, so something is appended to
        // that entry.
        String name = first.findExistingName(app, names);
        assertTrue(name.startsWith("a") || name.startsWith("b"));
        assertTrue(name.length() > 1);

        PrefsStore second = new PrefsStore(app, "base", names);
        assertEquals("v", second.getString("k"));
        // The second store reuses the first one's file instead of picking a new name.
        assertEquals(1, markers());
    }

    @Test
    public void prefsStoreRenamesAMarkerUnderTheBaseName() throws Exception {
        // createNewFile does not create parent directories, so the directory is made first.
        new File(app.getFilesDir().getParent() + PrefsStore.dirPath).mkdir();
        assertTrue(marker("base").createNewFile());
        // Building a store replaces the base-name marker with one under a listed name, leaving
        // exactly one file.
        new PrefsStore(app, "base", names);
        assertFalse(marker("base").exists());
        assertEquals(1, markers());
    }

    @Test
    public void prefsStoreFallsBackToTheBaseName() {
        PrefsStore store = new PrefsStore(app, "base", new String[0]);
        // With an empty name list, the base name is used unchanged and data lands in
        // SharedPreferences under that name.
        assertEquals("base", store.resolveFileName(app, "base", new String[0]));
        store.putString("k", "v");
        assertEquals("v", app.getSharedPreferences("base", 0).getString("k", null));
    }

    @Test
    public void hashedPrefsKeepsKeysPlainWithoutTheDigestAndCleansUp() throws Exception {
        // The digest's name is hidden, so keys are stored as they are.
        assertEquals("key", HashedPrefs.hashKey("key"));
        HashedPrefs prefs = new HashedPrefs(app);
        prefs.putString("key", "v");
        // The raw preferences hold the key exactly as given.
        assertTrue(prefs.prefs.contains("key"));
        assertTrue(prefs.hasKey("key"));
        assertEquals("v", prefs.getString("key"));

        prefs.putString("29EE3C31BDA36029B9BAD3808C105C", "old");
        File legacy = marker(HashedPrefs.tempFileName);
        assertTrue(legacy.createNewFile());
        // Reopening with the HashedPrefs.tempFileName marker present deletes the marker and drops
        // the second key, while "key" survives.
        HashedPrefs reopened = new HashedPrefs(app);
        assertFalse(legacy.exists());
        assertFalse(reopened.hasKey("29EE3C31BDA36029B9BAD3808C105C"));
        assertEquals("v", reopened.getString("key"));
    }

    @Test
    public void deviceIdStoreKeepsItsIdAndBytes() {
        DeviceIdStore store = new DeviceIdStore(app);
        assertEquals(36, store.installId.length());
        // Before anything is stored, getBytes gives two zero bytes rather than null.
        assertArrayEquals(new byte[2], store.getBytes());
        store.putBytes(new byte[]{1, 2, 3});

        DeviceIdStore next = new DeviceIdStore(app);
        assertEquals(store.installId, next.installId);
        assertArrayEquals(new byte[]{1, 2, 3}, next.getBytes());

        // getInstallId reads from secureStore, not from installId, and gives null until that entry
        // is written.
        assertNull(next.getInstallId());
        app.getSharedPreferences(next.secureStore.fileName, 0).edit().putString(next.secureStore.key, "id").commit();
        assertEquals("id", next.getInstallId());
    }

    @Test
    public void keyMaterialStoreKeepsPrivateDataAndDropsAnUnreadablePublicKey() throws Exception {
        KeyMaterialStore store = new KeyMaterialStore(app);
        // A fresh store gives null for both values instead of throwing.
        assertNull(store.loadPrivateKeyData());
        assertNull(store.loadPublicKey());
        store.storePrivateKeyData("data");
        assertTrue(store.hasPrivateKey());
        assertEquals("data", new KeyMaterialStore(app).loadPrivateKeyData());

        // Stored, but its key factory's name is hidden, so it can't be parsed back.
        store.storePublicKey(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic());
        assertNotEquals(null, store.storage.getString(KeyMaterialStore.PUBLIC_KEY_PREF));
        // The stored string is present, yet loadPublicKey returns null instead of throwing.
        assertNull(store.loadPublicKey());
    }
}
