package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    public final Application app = RuntimeEnvironment.getApplication();
    public final KeyStoreStandIn standIn = new KeyStoreStandIn();

    @Before
    public void installKeyStore() {
        Security.addProvider(standIn);
    }

    @After
    public void removeKeyStore() {
        // Removes by name, so it still works after withoutKeyStoreThereIsNoKey has already removed
        // the provider; Security.removeProvider does nothing when the name is not installed.
        Security.removeProvider(BaseKeyStoreKey.PROVIDER_NAME);
    }

    /**
     * Fails the test if the call returns normally or throws anything other than
     * KeyOperationException, and otherwise hands back that exception's error code for comparison.
     */
    public static int errorCode(ThrowingCheck call) {
        return assertThrows(KeyOperationException.class, call::check).getErrorCode();
    }

    /**
     * A KeyStore must be loaded before use, hence load(null). Every entry built here shares the
     * app's "flags" preferences, so flags written through one instance are seen by the next.
     */
    public CertifiedKeyEntry certifiedEntry() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(BaseKeyStoreKey.PROVIDER_NAME);
        keyStore.load(null);
        SharedPreferences prefs = app.getSharedPreferences("flags", 0);
        return new CertifiedKeyEntry(new BaseKeyStoreKey.KeyParams("signing", "33DC0E"), keyStore, app, prefs);
    }

    @Test
    public void withoutKeyStoreThereIsNoKey() {
        // Without the provider, KeyStore.getInstance for that name fails; the factory reports this
        // as -7772, while the adapter and the hardware checker return null instead of throwing.
        Security.removeProvider(BaseKeyStoreKey.PROVIDER_NAME);
        assertEquals(-7772, errorCode(() -> KeyStoreFactory.create(app) != null));
        assertNull(KeyStoreAdapter.create(app));
        assertNull(new HardwareKeyChecker(app).isHardwareSupported());
    }

    @Test
    public void adapterCreatesChecksAndDeletesTheKeyWithoutThrowing() {
        KeyStoreAdapter adapter = KeyStoreAdapter.create(app);
        assertFalse(adapter.isKeyValid());
        // The check creates the missing key; the cipher's name is hidden, so it never proves usable.
        assertFalse(adapter.check());
        assertTrue(adapter.isKeyValid());
        adapter.deleteKey();
        assertFalse(adapter.isKeyValid());
        assertFalse(standIn.entries.containsKey(KeyStoreFactory.KEY_ALIAS));
    }

    @Test
    public void aesKeyEntryErrorCodes() throws Exception {
        // The factory's result is cast to AesKeyEntry, so a change to what create returns fails
        // here with ClassCastException.
        AesKeyEntry key = (AesKeyEntry) KeyStoreFactory.create(app);
        assertEquals(KeyStoreFactory.KEY_ALIAS, key.params.getKeyAlias());
        // Before createKey, getKey on the missing alias fails with -7778.
        assertEquals(-7778, errorCode(() -> key.getKey() != null));

        key.createKey();
        assertTrue(key.isKeyValid());
        // Once the key exists, both getKey and isKeyUsable fail with the same code, -7773.
        assertEquals(-7773, errorCode(() -> key.getKey() != null));
        assertEquals(-7773, errorCode(key::isKeyUsable));
        // The imported key is random, not all zero bytes.
        byte[] keyData = ((KeyStore.SecretKeyEntry) standIn.entries.get(KeyStoreFactory.KEY_ALIAS)).getSecretKey().getEncoded();
        assertFalse(Arrays.equals(new byte[32], keyData));

        key.deleteKey();
        assertFalse(key.isKeyValid());
        // These arguments are rejected in the SecretKeyParams constructor itself, with no key
        // store involved.
        assertThrows(IllegalArgumentException.class, () -> new AesKeyEntry.SecretKeyParams("AES", 0, "a", 1, "CBC", "NoPadding"));
    }

    @Test
    public void certifiedKeyEntryFlagsItsAlias() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(BaseKeyStoreKey.PROVIDER_NAME);
        // The store passed here is not even loaded; a null preferences object is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new CertifiedKeyEntry(new BaseKeyStoreKey.KeyParams("signing", "EC"), keyStore, app, null));

        CertifiedKeyEntry entry = certifiedEntry();
        // Before any delete, the alias is neither stored nor flagged.
        assertFalse(entry.containsKeyEntry());
        // A deleted alias is flagged: it still counts as present, and reads as invalidated.
        entry.deleteKey();
        assertTrue(entry.containsKeyEntry());
        assertEquals(-7779, errorCode(() -> entry.getEntry() != null));
        // The embedded key's algorithm name is hidden: no entry can be written, so the flag stays.
        assertEquals(-7775, errorCode(() -> {
            entry.createKey();
            return true;
        }));
        assertTrue(entry.isKeyFlagged());
    }

    @Test
    public void hardwareSupportOutcomes() {
        HardwareKeyChecker checker = new HardwareKeyChecker(app);
        // API 23 and later: KeyCheckAdapter creates the key, then the hidden cipher fails it.
        assertNull(checker.isHardwareSupported());
        // The failed check still leaves behind the key it created.
        assertTrue(standIn.entries.containsKey(KeyStoreFactory.KEY_ALIAS));

        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT to 22 turns the same checker's answer from null into TRUE, so the
        // result depends on the API level and not only on the key.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals(Boolean.TRUE, checker.isHardwareSupported());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // The feature starts unset in Robolectric's package manager; declaring this one feature
        // string makes the check true.
        assertFalse(checker.hasSecureHardwareFeature());
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("00E12B2BB7AE5B6AB8BCD3858F144A8D5686367D145535372B82B420BBDF288A0EFD2A", true);
        assertTrue(checker.hasSecureHardwareFeature());
    }

    @Test
    public void keyCheckRunnerShowsAndRepairs() throws Exception {
        BitFlagStore flags = new BitFlagStore();
        KeyStoreAdapter adapter = KeyStoreAdapter.create(app);
        KeyCheckRunner runner = new KeyCheckRunner(adapter, flags, new ReportSink());
        // A new runner starts disabled.
        assertFalse(runner.isEnabled());

        // With no key yet, execute leaves KEY_VISIBLE unset, and checking a present, unflagged
        // certified entry leaves KEY_ENABLED unset.
        runner.execute(app);
        assertFalse(flags.isSet(Constants.Flags.KEY_VISIBLE));
        runner.checkKey(certifiedEntry());
        assertFalse(flags.isSet(Constants.Flags.KEY_ENABLED));

        // Creating the adapter's key first is what lets the next execute set KEY_VISIBLE.
        adapter.keyStore.createKey();
        runner.execute(app);
        assertTrue(flags.isSet(Constants.Flags.KEY_VISIBLE));

        // -7779: the deleted entry is missing, so the check is enabled even though its repair
        // fails at the hidden algorithm name.
        CertifiedKeyEntry deleted = certifiedEntry();
        deleted.deleteKey();
        runner.checkKey(deleted);
        assertTrue(flags.isSet(Constants.Flags.KEY_ENABLED));

        // Any other code (-7773 here) disables it.
        runner.checkKey(adapter.keyStore);
        assertFalse(flags.isSet(Constants.Flags.KEY_ENABLED));
    }
}
