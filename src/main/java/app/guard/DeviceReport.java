/*
 * Builds the common JSON body of a report: label, identifier, a fixed type value, device data
 * through DeviceInfoJson, app data through AppInfoJson, optional details and a timestamp. The
 * timestamp is formatted at each toJson call, not when the report is constructed.
 */
package app.guard;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class is the base for the JSON reports.</p>
 * <p>The report consists of the label, identifier, app info, device info, optional details and the current time.</p>
 */
public abstract class DeviceReport {

    public static final String KEY_LABEL = StringDecoder.decode("08E13C2DB9A95C2199B9");
    public static final String KEY_IDENTIFIER = StringDecoder.xorDecode(StringDecoder.hexToBytes("12EB240FBDB54C2DBFB3"));
    public static final String KEY_DEVICE_INFO = StringDecoder.xorDecode(StringDecoder.hexToBytes("05EA3930BBA2762AB6B2"));
    public static final String KEY_APP_INFO = StringDecoder.xorDecode(StringDecoder.hexToBytes("05EA3930BBA27620"));
    public static final String KEY_TYPE = StringDecoder.xorDecode(StringDecoder.hexToBytes("11E32E2DBEA84D29"));
    public static final String KEY_TIME = StringDecoder.xorDecode(StringDecoder.hexToBytes("0EEC2C2CAAA25127B5"));
    public static final String KEY_DETAILS = StringDecoder.xorDecode(StringDecoder.hexToBytes("04F73B3CAAA95E2899B9"));

    /**
     * The one pattern feeds both SimpleDateFormat and DateTimeFormatter, so it must be valid for
     * both, and their pattern letters differ in places.
     */
    public static final String DATE_PATTERN = StringDecoder.xorDecode(StringDecoder.hexToBytes("18F63620F58A7269B4B986B5DF3D70D21598787C0815010617A9B81884"));

    public final String label;
    public final String details;
    public final String identifier;
    public final AppConfig settings;
    public final DeviceInfo deviceInfo;

    /**
     * Constructs basic {@link DeviceReport}
     */
    public DeviceReport(String identifier, String label, String details, AppConfig settings, DeviceInfo deviceInfo) {
        this.label = label;
        this.details = details;
        this.identifier = identifier;
        this.settings = settings;
        this.deviceInfo = deviceInfo;
    }

    public final String getDateString() {
        // Add current time
        Calendar calendar = Calendar.getInstance();
        // Setup time format
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        // A new SimpleDateFormat on each call means no formatter instance is shared between
        // threads.
        return dateFormat.format(calendar.getTime());
    }

    public final String getInstantString() {
        // withZone is required because an Instant has no calendar fields. Formatting date or time
        // fields from it without a zone throws.
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DATE_PATTERN)
                .withZone(ZoneId.systemDefault());
        return dateFormat.format(Instant.now());
    }

    /**
     * Builds all required data into the {@link JSONObject} format.
     *
     * @return {@link JSONObject} with all required data.
     * @throws JSONException when problem occurres when building JSON object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // On Android's JSONObject, put with a null value removes the key, so a null label or
        // identifier is left out of the report.
        jsonObject.put(KEY_LABEL, label);
        jsonObject.put(KEY_IDENTIFIER, identifier);
        jsonObject.put(KEY_TYPE, StringDecoder.xorDecode(StringDecoder.hexToBytes("20E12B2BB7AE5B")));
        jsonObject.put(KEY_DEVICE_INFO, new DeviceInfoJson().toJson(deviceInfo));
        jsonObject.put(KEY_APP_INFO, new AppInfoJson(settings).toJson());
        if (details != null) {
            jsonObject.put(KEY_DETAILS, details);
        }

        // java.time exists only from API 26, so older devices take the SimpleDateFormat path. Both
        // paths use the system default time zone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            jsonObject.put(KEY_TIME, getInstantString());
        } else {
            jsonObject.put(KEY_TIME, getDateString());
        }

        return jsonObject;
    }
}
