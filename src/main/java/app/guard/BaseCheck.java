/*
 * Gives subclasses shortcuts into the shared ReportDispatcher: results and counts go to its
 * CheckResultMap, and records are appended to its list as JsonEntry items. check wraps a probe
 * call with timing.
 */
package app.guard;

import android.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.function.Supplier;

/**
 * A check that hands what it finds to the ReportDispatcher: saved results, counts and records.
 */
public abstract class BaseCheck implements Check {

    public final ReportDispatcher core;

    public BaseCheck(ReportDispatcher core) {
        this.core = core;
    }

    public void saveResult(String key, ProbeResult result) {
        // A later save under the same key replaces the earlier result.
        core.results.save(key, result);
    }

    public void incrementCount(String key, int amount) {
        // Adds to the running count for the key; the first call starts it at amount.
        core.results.increment(key, amount);
    }

    public void record(String key, String value) {
        core.records.add(new JsonEntry(key, value));
    }

    public void recordCertificate(String key, X509Certificate certificate) throws CertificateEncodingException {
        // The certificate's DER bytes from getEncoded, written as one Base64 line with no breaks.
        record(key, Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
    }

    /**
     * Runs the probe and sets the result's latency to the milliseconds it took.
     */
    public ProbeResult check(Supplier<ProbeResult> probe) {
        long start = System.nanoTime();
        ProbeResult result = probe.get();
        // Nanoseconds become milliseconds by whole division, so a probe that takes 0.9 ms records
        // 0; a probe that returns null throws here.
        result.setLatency((System.nanoTime() - start) / 1000000);
        return result;
    }
}
