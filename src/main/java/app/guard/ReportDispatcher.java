/*
 * Collects what the checks produce between reports: results and counts in a CheckResultMap and
 * records in a synchronized list, both living as long as the dispatcher. sendReport copies the
 * records, builds an AttestationReport with them and the live result map, and POSTs it. Nothing is
 * cleared afterwards, so each report carries everything gathered so far.
 */
package app.guard;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Keeps what the checks save, count and record, and sends it to the server as one report.
 */
public final class ReportDispatcher {

    public static final String TAG = ReportDispatcher.class.getSimpleName();

    public final KeyEntryConfig config;
    public final DeviceInfo deviceInfo;
    public final String serverUrl;
    public final CheckResultMap results = new CheckResultMap();
    /**
     * Synchronized so checks on other threads can append while sendReport copies it; ArrayList's
     * constructor copies through toArray, which the wrapper locks.
     */
    public final List<JsonConsumer> records = Collections.synchronizedList(new ArrayList<>());

    public ReportDispatcher(KeyEntryConfig config, DeviceInfo deviceInfo, String serverUrl) {
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.serverUrl = serverUrl;
    }

    /**
     * Builds the AttestationReport under a fresh challenge, with the records as its entries, and
     * POSTs its JSON to serverUrl. A report that can't be built or sent is logged and dropped;
     * an unchecked error while building it reaches the caller.
     */
    public void sendReport(Context context) {
        try {
            // A fresh random UUID on each call, so no two reports share a challenge.
            AttestationReport report = new AttestationReport(config, deviceInfo, UUID.randomUUID().toString(), new ArrayList<>(records), results);
            byte[] body = report.toJson().toString().getBytes(StandardCharsets.UTF_8);
            // openConnection does no network I/O; the connection is made when getOutputStream is
            // called.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode waits for the server's answer; an error status is only logged, not
            // treated as a failure.
            Log.i(TAG, "report sent: " + connection.getResponseCode());
            connection.disconnect();
        } catch (JSONException | IOException e) {
            // Only JSON and I/O failures are caught here.
            Log.w(TAG, "report not sent", e);
        }
    }
}
