/*
 * Holds a key and value pair with final fields and writes it into a JSONObject through accept.
 * Equality and hashing use both fields.
 */
package app.guard;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-Value entry for JSON serialization.
 */
public class JsonEntry implements JsonConsumer {

    public final String key;
    public final String value;

    public JsonEntry(String key, String value) {
        this.key = key;
        // A null value is replaced by a fixed string from StringDecoder, so accept writes that
        // string and not null.
        if (value == null) {
            this.value = StringDecoder.decode("0FFA2335");
        } else {
            this.value = value;
        }
    }

    @Override
    public void accept(JSONObject obj) throws JSONException {
        // put replaces any value already stored under the same key in obj.
        obj.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps a subclass instance from equalling
        // a plain JsonEntry, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        JsonEntry jsonEntry = (JsonEntry) o;
        return Objects.equals(key, jsonEntry.key) && Objects.equals(value, jsonEntry.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries get equal hash codes.
        return Objects.hash(key, value);
    }
}
