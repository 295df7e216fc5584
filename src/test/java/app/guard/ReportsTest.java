/*
 * Exercises DeviceInfo, its JSON form and the report classes under Robolectric, arranging device
 * state through shadows: biometrics, a global setting, a system feature and installed packages for
 * the Play services and HMS stubs. The tests set up the platform first and build DeviceInfo after,
 * since getters read after the provider is removed or SDK_INT is restored still show the earlier
 * state. The report tests show that getInstantString and toJson fail with the same
 * IllegalArgumentException, and that ReportDispatcher posts nothing to a local HTTP server when
 * that happens.
 */
package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.Security;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * A bare PackageInfo is enough for the availability stubs, whose getPackageInfo lookup then
     * succeeds.
     */
    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Sets what the platform BiometricManager answers, which the androidx stub forwards unchanged
     * to DeviceInfo.
     */
    public void setBiometrics(boolean canAuthenticate) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(canAuthenticate);
    }

    @Test
    public void deviceInfoOnAPlainDevice() throws Exception {
        setBiometrics(false);
        DeviceInfo info = new DeviceInfo(app);
        // With no key store provider installed, both key-based statuses come back as
        // UNKNOWN_VALUE.
        assertEquals(DeviceInfo.UNKNOWN_VALUE, info.getRootStatus());
        assertEquals(DeviceInfo.UNKNOWN_VALUE, info.getHardwareKeyStatus());
        assertEquals("0FE00738AAA34825A2B8", info.getBiometricStatus());
        // No setting, package or feature is arranged, so ADB, Play services and HMS all read
        // false.
        assertFalse(info.adbEnabled || info.gmsAvailable || info.huaweiAvailable);
        assertEquals(Build.VERSION.SECURITY_PATCH, info.getSecurityPatch());

        JSONObject json = new DeviceInfoJson().toJson(info);
        // Seven keys when the patch is present; the test below gets six when it is missing.
        assertEquals(7, json.length());
        // ADB is written as the string "false" but GMS as a Boolean, so each comparison must use
        // the matching type.
        assertEquals("false", json.get(DeviceInfoJson.KEY_ADB));
        assertEquals(Boolean.FALSE, json.get(DeviceInfoJson.KEY_GMS));
    }

    @Test
    public void deviceInfoReadsTheKeyStoreAndThePlatform() throws Exception {
        // This provider is removed in the finally block below, since this class has no @After to
        // do it.
        Security.addProvider(new KeyStoreStandIn());
        setBiometrics(true);
        // Setting this global value to 1 is what makes adbEnabled true below.
        Settings.Global.putInt(app.getContentResolver(), "00EB2D06BDA95E26BCB8C5", 1);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("00E12B2BB7AE5B6AB8BCD3858F144A8D5686367D145535372B82B420BBDF288A0EFD2A", true);
        // Installing these package names makes both availability stubs return 0.
        install(com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        install(com.huawei.hms.api.HuaweiApiAvailability.PACKAGE);
        DeviceInfo info;
        try {
            info = new DeviceInfo(app);
            // The key store is there but its cipher's name is hidden, so the key check fails.
            assertEquals("14E12336BBAC5A20", info.getRootStatus());
        } finally {
            Security.removeProvider(BaseKeyStoreKey.PROVIDER_NAME);
        }
        // Read after the provider is gone, yet the statuses still reflect the state at
        // construction.
        assertEquals("00EC3B30AEA2", info.getBiometricStatus());
        assertEquals("32FB3D36B6A07D2BA8", info.getHardwareKeyStatus());
        assertTrue(info.adbEnabled && info.gmsAvailable && info.huaweiAvailable);
        assertEquals("true", new DeviceInfoJson().toJson(info).get(DeviceInfoJson.KEY_ADB));
    }

    @Test
    public void deviceInfoJsonLeavesOutAMissingPatch() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        DeviceInfo info;
        try {
            // Before API 23 the patch comes from a shell command, whose hidden name doesn't run.
            info = new DeviceInfo(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        JSONObject json = new DeviceInfoJson().toJson(info);
        // The patch key is left out entirely rather than written empty, so the object has one key
        // fewer.
        assertEquals(6, json.length());
        assertFalse(json.has(DeviceInfoJson.KEY_SECURITY_PATCH));
    }

    @Test
    public void reportStopsAtTheHiddenDatePatternAndNothingEarlier() throws Exception {
        DeviceInfo info = new DeviceInfo(app);
        CheckResultMap results = new CheckResultMap();
        results.save("k", new ProbeResult(true, true, true));
        // The report gets one JsonEntry with a null value and a result map holding
        // ProbeResult(true, true, true) under "k".
        AttestationReport report = new AttestationReport(null, info, "challenge", Collections.singletonList(new JsonEntry("a", null)), results);

        // A null entry value is written as a fixed string inside the properties object, not as
        // JSON null.
        assertEquals("{\"a\":\"0FFA2335\"}", report.entriesToJson().get(AttestationReport.KEY_PROPERTIES).toString());
        assertEquals("challenge", report.entriesToJson().get(AttestationReport.KEY_CHALLENGE));
        assertEquals(app.getPackageName(), new AppInfoJson(report.settings).toJson().get("packageName"));
        assertEquals(new DeviceInfoJson().toJson(info).toString(), new DeviceInfoJson().toJson(report.deviceInfo).toString());
        // The captured message lets the next line show that toJson fails at the same point as
        // getInstantString.
        String pattern = assertThrows(IllegalArgumentException.class, report::getInstantString).getMessage();
        assertEquals(pattern, assertThrows(IllegalArgumentException.class, report::toJson).getMessage());
        // The base report fails before a missing challenge or entries are looked at.
        assertThrows(IllegalArgumentException.class, new AttestationReport(null, info, null, null, results)::toJson);
    }

    @Test
    public void sendReportPostsNothingWhenTheReportCantBeBuilt() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            posts.incrementAndGet();
            // Status 204 with length -1 sends a response with no body.
            exchange.sendResponseHeaders(204, -1);
        });
        server.start();
        try {
            ReportDispatcher core = new ReportDispatcher(null, new DeviceInfo(app), "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            core.records.add(new JsonEntry("a", "b"));
            // sendReport throws before any request is made, which the post counter confirms once
            // the server has stopped.
            assertThrows(IllegalArgumentException.class, () -> core.sendReport(app));
        } finally {
            server.stop(0);
        }
        assertEquals(0, posts.get());
    }
}
