/*
 * Keeps two insertion-ordered maps keyed by check name: the latest ProbeResult saved under each
 * key, and a running count. toJson joins them per result key under the same lock the writers take.
 * A key with a count but no result never appears, and a result with no count shows count 0.
 */
package app.guard;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checks' saved results and counts, by key.
 */
public final class CheckResultMap {

    public final Map<String, ProbeResult> results = new LinkedHashMap<>();
    public final Map<String, Integer> counts = new LinkedHashMap<>();

    public synchronized void save(String key, ProbeResult result) {
        results.put(key, result);
    }

    public synchronized void increment(String key, int amount) {
        // merge starts a new key at amount and adds to it after that; for example, increment("k",
        // 1) twice leaves 2.
        counts.merge(key, amount, Integer::sum);
    }

    /**
     * Synchronized with save and increment, so the maps can't change while they are being
     * iterated.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ProbeResult> entry : results.entrySet()) {
            ProbeResult result = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("rooted", result.rooted)
                    .put("hooked", result.hooked)
                    .put("emulated", result.emulated)
                    .put("latency", result.getLatency())
                    .put("count", counts.getOrDefault(entry.getKey(), 0)));
        }
        return json;
    }
}
