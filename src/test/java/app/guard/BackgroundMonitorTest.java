/*
 * Runs the monitor in Robolectric, with KeyStoreStandIn added before each test and removed after
 * it, and the app signed with one fixed signature. One test lets the pass that the constructor
 * sets off run to its end and then inspects what every check saved. The other two run only the
 * periodic pass through runPeriodicPass, once with a key store and once with the provider removed.
 */
package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.Signature;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMonitorTest {

    public final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        // Added per test and removed in removeKeyStore, so a test that removes it early can't
        // affect the next one.
        Security.addProvider(new KeyStoreStandIn());
        // Gives the app one signature, so the signature check has something to hash.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123")};
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider(BaseKeyStoreKey.PROVIDER_NAME);
    }

    /**
     * The periodic task as BackgroundMonitor.createMonitorTask builds it, without the start's
     * deferred thread.
     */
    public CheckRegistry runPeriodicPass() {
        // Loopback port 9 with a null config: any report sent fails on I/O and is logged by
        // sendReport, not thrown.
        CheckRegistry checks = new CheckRegistry(app, new BitFlagStore(), new ReportDispatcher(null, new DeviceInfo(app), "http://127.0.0.1:9/report"), null);
        // The key check creates the key, as the device info's root check does.
        if (checks.keyStore != null) checks.keyStore.check();
        new ChecksRunnable(checks, app).run();
        return checks;
    }

    @Test
    public void startRunsEveryCheckOnceThenTheReportStopsAtTheHiddenDatePattern() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The previous handler is saved and put back in finally, so later tests keep their usual
        // crash handling.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            error.set(e);
            done.countDown();
        });
        BitFlagStore flags = new BitFlagStore();
        BackgroundMonitor monitor;
        try {
            // Building the monitor sets off its pass; only the handler above releases the latch.
            monitor = new BackgroundMonitor(app, flags, "http://127.0.0.1:9/report", null);
            // Because only the handler counts down, a true result means the pass ended by
            // throwing.
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            // monitorTask is static, so it is cancelled here even when the wait fails, or it would
            // outlive the test.
            BackgroundMonitor.monitorTask.cancel(false);
        }

        // The pass stops with an IllegalArgumentException rather than a sent report.
        assertTrue(error.get() instanceof IllegalArgumentException);
        // With the provider installed, all five slots hold checks.
        assertEquals(5, monitor.checks.getChecks().size());
        // HookDetector, SignatureVerifier and KeyIntegrityCheck each saved one result.
        assertEquals(3, monitor.core.results.results.size());
        assertTrue(monitor.core.results.results.containsKey(BaseStatusReporter.REPORT_KEY));
        assertTrue(monitor.core.results.results.containsKey(ReportingCheck.KEY_REPORT_LABEL));
        assertTrue(monitor.core.results.results.containsKey(ResultHandler.KEY_HANDLER_STATUS));
        // The signature is unknown: the failure flag is set and counted once.
        assertTrue(flags.isSet(Constants.Flags.CHECK_FAILED));
        assertEquals(Integer.valueOf(1), monitor.core.results.counts.get(ReportingCheck.KEY_REPORT_LABEL));
        // The hook detector found nothing here, so STATUS stays clear.
        assertFalse(flags.isSet(Constants.Flags.STATUS));
    }

    @Test
    public void periodicPassDeletesTheKeyAndHandsTheStoreToTheSink() {
        CheckRegistry checks = runPeriodicPass();
        ReportSink sink = checks.reportSink;

        // After the pass the library's key reads as invalid.
        assertFalse(checks.keyStore.isKeyValid());
        // The key store was handed to the sink exactly once.
        assertEquals(1, sink.stored.size());
        assertEquals("1 key valid: false", sink.entries.get(sink.entries.size() - 1));
        // The entries before the key deletion were flushed; the key state waits for the next flush.
        assertEquals(sink.entries.size() - 1, sink.flushed);
    }

    @Test
    public void periodicPassWithoutKeyStoreKeepsTheKeyAndStoresNothing() {
        // Removing the provider before the registry is built makes KeyStoreFactory throw, so
        // create returns null.
        Security.removeProvider(BaseKeyStoreKey.PROVIDER_NAME);
        CheckRegistry checks = runPeriodicPass();

        assertEquals(null, checks.keyStore);
        // The key check's slot is kept as null, not dropped.
        assertTrue(checks.getChecks().contains(null));
        assertTrue(checks.reportSink.stored.isEmpty());
        // With no key state entry waiting, every entry has already been flushed.
        assertEquals(checks.reportSink.entries.size(), checks.reportSink.flushed);
    }
}
