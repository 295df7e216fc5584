/*
 * Extends the base event report's JSON with one more object that carries the challenge and a
 * properties object that each entry fills in list order. toJson builds the base JSON first. It
 * then throws JSONException when the challenge is null or the entries are null or empty, so no
 * report comes out without both.
 */
package app.guard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report that adds the challenge and its attestation entries to the base report.
 */
public final class AttestationReport extends EventReport {

    public static final String KEY_RESULT = StringDecoder.decode("08E12C30BCA2513082B8D18E8A01");
    public static final String KEY_CHALLENGE = StringDecoder.xorDecode(StringDecoder.hexToBytes("15F63F3C"));
    public static final String KEY_PROPERTIES = StringDecoder.xorDecode(StringDecoder.hexToBytes("08E12936"));

    public final List<JsonConsumer> entries;
    public final String challenge;

    public AttestationReport(KeyEntryConfig config, DeviceInfo deviceInfo, String challenge, List<JsonConsumer> entries, CheckResultMap resultMap) {
        super(config, deviceInfo, resultMap);
        this.challenge = challenge;
        this.entries = entries;
    }

    /**
     * Has no null checks of its own and relies on toJson for them. Entries that write the same key
     * overwrite each other, so the last one in the list wins.
     */
    public final JSONObject entriesToJson() throws JSONException {
        final JSONObject attestationJson = new JSONObject();
        final JSONObject entriesJson = new JSONObject();

        for (JsonConsumer entry : entries) {
            entry.accept(entriesJson);
        }

        attestationJson.put(KEY_CHALLENGE, challenge);
        attestationJson.put(KEY_PROPERTIES, entriesJson);

        return attestationJson;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = super.toJson();

        if (challenge == null || entries == null || entries.isEmpty()) {
            throw new JSONException(StringDecoder.decode("23EE2B79B9B55831BDB8CF95D81C56C832862D61"));
        }

        final JSONObject attestationJson = entriesToJson();
        jsonObject.put(KEY_RESULT, attestationJson);

        return jsonObject;
    }
}
