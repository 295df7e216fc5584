/*
 * Builds a two-key JSON object from an AppConfig's package and version names, reading the fields
 * afresh on each call.
 */
package app.guard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts {@link AppConfig} into {@link JSONObject}.
 */
public class AppInfoJson {

    public final AppConfig appConfig;

    public AppInfoJson(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("packageName", appConfig.packageName);
        // A null version name removes the key instead of writing JSON null.
        jsonObject.put("versionName", appConfig.versionName);
        return jsonObject;
    }
}
