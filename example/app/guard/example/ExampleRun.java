/*
 * Starts a server on the loopback address whose /report handler keeps the posted body and releases
 * a latch, then builds a BackgroundMonitor, which sets off a pass of its own. A default
 * uncaught-exception handler releases the same latch, so a pass that throws still ends the wait,
 * with the error as the outcome. After the wait, one periodic pass runs on this thread, the
 * scheduled task is cancelled and the server is stopped. Then the flags, saved results, records,
 * sink entries and outcome are printed.
 */
package app.guard.example;

import android.app.Application;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.guard.BackgroundMonitor;
import app.guard.BitFlagStore;
import app.guard.Constants;
import app.guard.JsonConsumer;
import app.guard.KeyAuthorization;
import app.guard.KeyEntryConfig;
import app.guard.KeySource;
import app.guard.KeyStoreStandIn;
import app.guard.KeyValidity;

/**
 * The library started as an app starts it, in the Robolectric application: the host's key store
 * stand-in is installed, BackgroundMonitor runs its passes against a report server on this
 * machine, one periodic pass runs, and what came back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // This must come before the monitor is built: KeyStoreFactory asks for its key store by
        // provider name, and without a provider the registry leaves the key check out.
        Security.addProvider(new KeyStoreStandIn());
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array, because the lambdas can only capture effectively final locals; it
        // keeps its default text when the wait times out.
        String[] outcome = {"nothing came back"};
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // report URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                outcome[0] = "report: " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Status 204 with length -1 sends no body; outcome is set before countDown, so the
            // waiting thread sees the report text.
            exchange.sendResponseHeaders(204, -1);
            done.countDown();
        });
        server.start();
        // The deferred pass ends in the report: sent to the server, or an error that stops it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            outcome[0] = "error: " + error;
            done.countDown();
        });

        Application app = RuntimeEnvironment.getApplication();
        // An installed app is signed; Robolectric's is not until the host says so.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        BitFlagStore flags = new BitFlagStore();
        BackgroundMonitor monitor = new BackgroundMonitor(app, flags,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/report", new ExampleKeyConfig());
        // The result of await is ignored, so after 60 seconds with nothing back the run goes on
        // with the default outcome.
        done.await(60, TimeUnit.SECONDS);
        monitor.createMonitorTask(app).run();
        // monitorTask is static; cancel(false) stops later runs without interrupting one already
        // in progress.
        BackgroundMonitor.monitorTask.cancel(false);
        server.stop(0);

        for (Constants.Flags flag : Constants.Flags.values()) {
            System.out.println("flag " + flag + ": " + flags.isSet(flag));
        }
        System.out.println("saved: " + monitor.core.results.toJson());
        for (JsonConsumer entry : monitor.core.records) {
            JSONObject recorded = new JSONObject();
            // Each record writes into a fresh object, so each printed line shows one record on its
            // own.
            entry.accept(recorded);
            System.out.println("recorded: " + recorded);
        }
        System.out.println("sink entries: " + monitor.checks.reportSink.entries);
        System.out.println(outcome[0]);
    }

    /**
     * The app's own key entry settings.
     */
    static final class ExampleKeyConfig implements KeyEntryConfig {
        /**
         * AES, CBC and NoPadding match the entry that KeyStoreFactory opens; validity,
         * authorization and source are left null.
         */
        public String getAlgorithm() { return "AES"; }
        public String getDigest() { return "SHA-256"; }
        public KeyValidity getValidity() { return null; }
        public KeyAuthorization getAuthorization() { return null; }
        public KeySource getSource() { return null; }
        public String getPadding() { return "NoPadding"; }
        public String getBlockMode() { return "CBC"; }
    }
}
