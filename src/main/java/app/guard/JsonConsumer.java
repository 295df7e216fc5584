/*
 * Each record writes its keys into a shared object; an equal key overwrites.
 */
package app.guard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes its own data into a report's JSON object.
 */
public interface JsonConsumer {
    void accept(JSONObject obj) throws JSONException;
}
