/*
 * Drives each check directly against a Robolectric app signed with one fixed signature, with a
 * fresh dispatcher, registry and flag store per test, then reads results, counts, records and sink
 * entries back. Packages are installed through the shadow package manager to trigger the look-ups,
 * and recorded merges every record into one object so a test can search its text. No key store
 * provider is added here, so the key integrity check runs without a key store.
 */
package app.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
    public final BitFlagStore flags = new BitFlagStore();
    public ReportDispatcher core;
    public CheckRegistry checks;

    @Before
    public void createChecks() {
        // Each test starts with the app signed once by this signature.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0123")};
        // Port 9 on loopback with a null config; these tests never send a report.
        core = new ReportDispatcher(null, new DeviceInfo(app), "http://127.0.0.1:9/report");
        checks = new CheckRegistry(app, flags, core, null);
    }

    /**
     * Registers a package with the given signatures, so that both installed-package scans and
     * signature look-ups find it.
     */
    public void install(String packageName, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        packages.installPackage(info);
    }

    /**
     * An equal key from a later record overwrites an earlier one, so only the last value per key
     * shows in the text.
     */
    public String recorded() throws Exception {
        JSONObject all = new JSONObject();
        for (JsonConsumer entry : core.records) {
            entry.accept(all);
        }
        return all.toString();
    }

    @Test
    public void hookDetectorFindsNothingOnACleanDevice() throws Exception {
        checks.hookDetector.execute(app);

        ProbeResult result = core.results.results.get(BaseStatusReporter.REPORT_KEY);
        // true in every field is the clean state; probeResultRules shows that a false field makes
        // hasIssues true.
        assertTrue(result.rooted && result.hooked && result.emulated);
        // check always sets a latency, even for a probe that finds nothing.
        assertNotNull(result.getLatency());
        assertFalse(flags.isSet(Constants.Flags.STATUS));
        // Nothing detected means nothing was logged.
        assertTrue(checks.reportSink.entries.isEmpty());
        // The maps file's hidden path can't be read: the error is recorded, nothing detected.
        assertTrue(recorded().contains(HookDetector.processMapsKey));
    }

    @Test
    public void hookDetectorFlagsAnInstalledPackageItLooksFor() throws Exception {
        HookDetector detector = checks.hookDetector;
        // Installing a package under the detector's name A makes the installed-package scan hit.
        install(detector.decryptToString(HookDetector.packageNameA));
        detector.execute(app);

        assertTrue(recorded().contains(HookDetector.environmentKey));
        // The detection shows as rooted false on the saved result.
        assertFalse(core.results.results.get(BaseStatusReporter.REPORT_KEY).rooted);
        assertTrue(flags.isSet(Constants.Flags.STATUS));
        // One detection counts once and logs one level-1 entry under the report key.
        assertEquals(Integer.valueOf(1), core.results.counts.get(BaseStatusReporter.REPORT_KEY));
        assertEquals(Collections.singletonList("1 " + BaseStatusReporter.REPORT_KEY), checks.reportSink.entries);
    }

    @Test
    public void hookDetectorProbes() {
        HookDetector detector = checks.hookDetector;
        assertSame(HookDetector.NOT_DETECTED, detector.scanInstalledPackages(app));
        // Bitwise | runs all three file checks instead of stopping at the first true.
        assertFalse(detector.checkFlaggedFileA() | detector.checkFlaggedFileB() | detector.checkFlaggedFileC());
        assertSame(HookDetector.NOT_DETECTED, detector.loadDexHook(app));
        assertSame(HookDetector.NOT_DETECTED, detector.probeStackTraces());
        assertSame(HookDetector.NOT_DETECTED, detector.findProcessDex(app));
        // A mapped path containing name B counts as a hook, while a plain system library doesn't.
        assertSame(HookDetector.DETECTED, detector.scanMapsForHooks(Collections.singleton("/x/" + detector.decryptToString(HookDetector.packageNameB) + ".so")));
        assertSame(HookDetector.NOT_DETECTED, detector.scanMapsForHooks(Collections.singleton("/system/lib/libc.so")));
        // At depth 2 a NOT_DETECTED result is turned into DETECTED; at depth 3 it passes through
        // unchanged.
        assertSame(HookDetector.DETECTED, detector.suppressAtDepth(HookDetector.NOT_DETECTED, 2));
        assertSame(HookDetector.NOT_DETECTED, detector.suppressAtDepth(HookDetector.NOT_DETECTED, 3));
        // The key is all zeros, so the bytes come back as they are.
        assertArrayEquals(HookDetector.targetMethodName, detector.decryptBytes(HookDetector.targetMethodName));
    }

    @Test
    public void signatureVerifierFailsAnUnknownSignature() throws Exception {
        checks.signatureVerifier.execute(app);

        // The digest's name is hidden, so no signature is known and no hash is recorded.
        assertTrue(flags.isSet(Constants.Flags.CHECK_FAILED));
        assertFalse(flags.isSet(Constants.Flags.EMULATOR_ALLOWED));
        ProbeResult result = core.results.results.get(ReportingCheck.KEY_REPORT_LABEL);
        // The failure shows as rooted false, while hooked stays true.
        assertFalse(result.rooted);
        assertTrue(result.hooked);
        // Logged under the status key, although the result is saved under the label key.
        assertEquals(Collections.singletonList("1 " + ReportingCheck.KEY_REPORT_STATUS), checks.reportSink.entries);
        // An empty object: this run adds no records.
        assertEquals("{}", recorded());
    }

    @Test
    public void signatureVerifierLookUps() throws Exception {
        SignatureVerifier verifier = checks.signatureVerifier;
        // The allowed name gives false and any other name gives true; the app's name ends up in
        // the records.
        assertFalse(verifier.checkPackageName(app, app.getPackageName()));
        assertTrue(verifier.checkPackageName(app, "other.app"));
        assertTrue(recorded().contains(app.getPackageName()));

        // No installer is set at first; once one is set, the check passes and the installer's name
        // is recorded.
        assertFalse(verifier.checkInstaller(app));
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "some.store");
        assertTrue(verifier.checkInstaller(app));
        assertTrue(recorded().contains("some.store"));

        // A package signed like the app still isn't a trusted signer, because the verifier is
        // built knowing no signature hash.
        install("other.app", new Signature("0123"));
        assertFalse(verifier.checkTrustedSigners(app));
        // An empty signature array makes recordSignatures return true.
        assertTrue(verifier.recordSignatures(new Signature[0]));
    }

    @Test
    public void signatureVerifierReadsTheGlobalSettingOnlyBeforeO() {
        SignatureVerifier verifier = checks.signatureVerifier;
        // Sets the global setting under the literal key that the verifier looks up.
        Settings.Global.putInt(app.getContentResolver(), "08E13C2DB9AB531BBEB2CFBE95144A831D811D6E0B4B21", 1);
        assertTrue(verifier.isGlobalSettingEnabled(app));
        // The before-O variant reports false at this test's SDK level, although the setting is on.
        assertFalse(verifier.isGlobalSettingEnabledBeforeO(app));

        int sdk = Build.VERSION.SDK_INT;
        // Forced to 25, below O, and restored in finally so other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            verifier.execute(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below O, the enabled setting sets EMULATOR_ALLOWED.
        assertTrue(flags.isSet(Constants.Flags.EMULATOR_ALLOWED));
    }

    @Test
    public void keyIntegrityCheckSavesTheIdentifierThenSeesItChange() throws Exception {
        // Index 2 of the registry's list is the KeyIntegrityCheck.
        KeyIntegrityCheck check = (KeyIntegrityCheck) checks.getChecks().get(2);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "first");
        check.execute(app);
        // The first run stores the identifier it saw.
        assertEquals("first", check.keyStorage.loadPrivateKeyData());
        // The first identifier counts as unchanged and saves rooted true.
        assertTrue(core.results.results.get(ResultHandler.KEY_HANDLER_STATUS).rooted);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        check.execute(app);
        ProbeResult result = core.results.results.get(ResultHandler.KEY_HANDLER_STATUS);
        // A changed identifier saves rooted false.
        assertFalse(result.rooted);
        // No key store: the key state is clean.
        assertTrue(result.hooked && result.emulated);
        // The earlier identifier is kept among the records.
        assertTrue(recorded().contains("first"));
        // Only the changed run logs, once, at level 1.
        assertEquals(Collections.singletonList("1 " + ResultHandler.KEY_HANDLER_STATUS), checks.reportSink.entries);
    }

    @Test
    public void keyIntegrityCheckIgnoresAMissingIdentifier() {
        KeyIntegrityCheck check = (KeyIntegrityCheck) checks.getChecks().get(2);
        // Makes getIdentifier return null.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // A null identifier counts as no change, and nothing is stored for it.
        assertFalse(check.hasIdentifierChanged());
        assertFalse(check.keyStorage.hasPrivateKey());
    }

    @Test
    public void probeResultRules() {
        assertFalse(new ProbeResult(true, false, false).isSuspicious());
        assertTrue(new ProbeResult(false, true, true).isSuspicious());
        // These two differ only in emulated, so a false emulated alone makes hasIssues true.
        assertTrue(new ProbeResult(true, true, false).hasIssues());
        assertFalse(new ProbeResult(true, true, true).hasIssues());
    }

    @Test
    public void baseReporterSetsTheFailureFlagCountsAndLogs() {
        ReportSink sink = new ReportSink();
        // An anonymous subclass with a no-op execute, so only report is exercised.
        BaseReporter reporter = new BaseReporter(core, flags, sink) {
            public boolean isEnabled() {
                return false;
            }

            public void execute(android.content.Context context) {
            }
        };
        // A bad result sets CHECK_FAILED, counts once under ALT_NAME and logs LOG_NAME at level 1.
        reporter.report(new ProbeResult(false, true, true));
        assertTrue(flags.isSet(Constants.Flags.CHECK_FAILED));
        assertEquals(Integer.valueOf(1), core.results.counts.get(BaseReporter.ALT_NAME));
        assertEquals(Collections.singletonList("1 " + BaseReporter.LOG_NAME), sink.entries);

        // A clean result clears the flag but neither counts nor logs, so the count stays at 1 and
        // the sink keeps one entry.
        reporter.report(new ProbeResult(true, true, true));
        assertFalse(flags.isSet(Constants.Flags.CHECK_FAILED));
        assertEquals(Integer.valueOf(1), core.results.counts.get(BaseReporter.ALT_NAME));
        assertEquals(1, sink.entries.size());
        // The count goes under ALT_NAME only; nothing is counted under REPORT_KEY.
        assertNull(core.results.counts.get(BaseStatusReporter.REPORT_KEY));
    }
}
