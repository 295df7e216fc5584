/*
 * Extends DeviceReport's JSON with one more key, results, which holds the CheckResultMap's joined
 * results and counts as they stand when toJson runs.
 */
package app.guard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base report for the app, with the checks' saved results and counts.
 */
public class EventReport extends DeviceReport {

    public static final String KEY_RESULTS = "results";

    public final CheckResultMap resultMap;

    public EventReport(KeyEntryConfig config, DeviceInfo deviceInfo, CheckResultMap resultMap) {
        // The identifier is read once, here, so a later ANDROID_ID change doesn't show in this
        // report.
        super(deviceInfo.appConfig.getIdentifier(), deviceInfo.appConfig.packageName, null, deviceInfo.appConfig, deviceInfo);
        this.resultMap = resultMap;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        jsonObject.put(KEY_RESULTS, resultMap.toJson());
        return jsonObject;
    }
}
