/*
 * Turns a DeviceInfo's check findings into one flat JSON object. Its key names are built once, at
 * class load, through StringDecoder, and toJson reads every getter afresh on each call without
 * keeping the object it returns.
 */
package app.guard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that converts data from {@link DeviceInfo} into {@link JSONObject}.
 */
public class DeviceInfoJson {

    /**
     * Only this key goes straight through decode; the others pass through hexToBytes first, so
     * their literals need an even length, or the last character is dropped.
     */
    public static final String KEY_ROOT = StringDecoder.decode("12EA2C2CAAAE4B3D");
    public static final String KEY_BIOMETRIC = StringDecoder.xorDecode(StringDecoder.hexToBytes("03E62034BDB34D2DB3AE"));
    public static final String KEY_HARDWARE_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes("09F80D38BBAC5A209BB8D88290145186"));
    public static final String KEY_ADB = StringDecoder.xorDecode(StringDecoder.hexToBytes("08FC0E3DBA825125B2B1C485"));
    public static final String KEY_GMS = StringDecoder.xorDecode(StringDecoder.hexToBytes("09EE3C1EB7A85828B590CE8391195DBB1D873466185E21"));
    public static final String KEY_HUAWEI = StringDecoder.xorDecode(StringDecoder.hexToBytes("09EE3C11ADA64821B990CE8391195DBB1D873466185E21"));
    public static final String KEY_SECURITY_PATCH = StringDecoder.xorDecode(StringDecoder.hexToBytes("12EA2C2CAAAE4B3D80BCD58290"));

    /**
     * Converts {@link DeviceInfo} to the {@link JSONObject}.
     *
     * @param deviceInfo the instance of {@link DeviceInfo} filled-in with all required data.
     * @return {@link JSONObject} containing all required data.
     * @throws JSONException when something goes wrong during loading the data or at converting to {@link JSONObject}.
     */
    public JSONObject toJson(DeviceInfo deviceInfo) throws JSONException {
        // Every key except the security patch is always written. The GMS and Huawei values are
        // JSON booleans, and the rest are strings.
        JSONObject jsonObject = new JSONObject();

        // put with a null value removes the mapping, so a string getter that returns null leaves
        // its key out rather than writing JSON null.
        jsonObject.put(KEY_ROOT, deviceInfo.getRootStatus());
        jsonObject.put(KEY_BIOMETRIC, deviceInfo.getBiometricStatus());
        jsonObject.put(KEY_HARDWARE_KEY, deviceInfo.getHardwareKeyStatus());
        // Written as the text "true" or "false", not as a JSON boolean.
        jsonObject.put(KEY_ADB, deviceInfo.getAdbEnabledText());
        jsonObject.put(KEY_GMS, deviceInfo.isGmsAvailable());
        jsonObject.put(KEY_HUAWEI, deviceInfo.isHuaweiAvailable());

        // Null when the pre-API-23 shell read fails; the key is then omitted.
        String securityPatch = deviceInfo.getSecurityPatch();
        if (securityPatch != null) {
            jsonObject.put(KEY_SECURITY_PATCH, securityPatch);
        }

        // A new object on each call; nothing here caches it.
        return jsonObject;
    }
}
