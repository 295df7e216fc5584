/*
 * Stores string preferences under keys replaced by the Base64 text of a message digest of the key.
 * The file name is resolved by PrefsStore from the stems here, combined with its suffixes. Writes
 * always use the hashed key, while reads try the hashed key first and then the plain key, so
 * entries saved under plain keys still resolve. Construction first lets PrefsStore open the
 * preferences, then deletes a legacy file and removes one hashed entry.
 */
package app.guard;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import java.nio.charset.StandardCharsets;

/**
 * Расширение {@link PrefsStore} с хэшированием ключей.
 *
 * Особенности:
 * - Ключи хранятся в виде хэша, закодированного в Base64
 * - Поддержка нескольких вариантов имени файла
 * - Удаление устаревшего файла при создании
 */
public class HashedPrefs extends PrefsStore {

    /**
     * Базовое имя файла настроек для данного класса.
     */
    public static final String prefsName = StringDecoder.decode("20C70D31B1906608A397E4B3BC147AD008B200680D6B161671B2AA7EA98D2BA818FC370C9D885775B3AF99DC");

    /**
     * Имя устаревшего файла.
     */
    public static final String tempFileName = StringDecoder.xorDecode(StringDecoder.hexToBytes("35EE232ABDA4601780"));


    /**
     * Name stems that PrefsStore pairs with each of its 30 suffixes, giving 36 × 30 = 1080
     * candidate names; stems listed twice add a second copy of each pairing, which makes them
     * twice as likely in the random pick.
     */
    public static final String[] fallbackNames = new String[] {
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E02268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E02268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C02268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C02268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E00268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E00268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C00268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C00268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C00268")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E0226B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E0226B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C0226B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0226B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E0026B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E0026B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C0026B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0026B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0026B")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E0226A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E0226A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C0226A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0226A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E0026A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E0026A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C0026A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0026A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0026A")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E0226D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E0226D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C0226D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0226D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02E0026D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22E0026D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("02C0026D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0026D")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("22C0026D"))
    };

    /**
     * The super call resolves the file name and assigns prefs, which removeKey below relies on.
     */
    public HashedPrefs(Context context) {
        super(context, prefsName, fallbackNames);
        deleteLegacyFile(context);
        // PrefsStore.removeKey does not hash, so the key is hashed here to reach the entry that
        // putString would have written.
        removeKey(hashKey(StringDecoder.decode("29EE3C31BDA36029B9BAD3808C105C")));
    }

    /**
     * Хэширует ключ.
     *
     * @param key исходный ключ
     * @return Base64-закодированный хэш или исходный ключ при ошибке
     */
    public static String hashKey(String key) {
        // Any failure returns the key unchanged, for example an unavailable digest algorithm;
        // storage then uses plain keys, which getString still finds. A null key throws inside the
        // try and comes back as null.
        try {
            MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode("32C70E74EAF209"));
            byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps line breaks out of the encoded text, so the result is a single-line
            // key.
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            return key;
        }
    }

    @Override
    public void putString(String key, String value) {
        super.putString(hashKey(key), value);
    }

    @Override
    public boolean hasKey(String key) {
        // Going through getString means a value under either the hashed or the plain key counts as
        // present, unlike PrefsStore.hasKey, which checks only the raw key.
        return getString(key) != null;
    }

    @Override
    public String getString(String key) {
        String hashedKey = hashKey(key);
        // Example: for key k with digest text D, a value stored under D wins; otherwise the value
        // under k itself is returned, and null if neither exists.
        if (prefs.contains(hashedKey)) {
            return super.getString(hashedKey);
        }
        return super.getString(key);
    }

    public final void deleteLegacyFile(Context context) {
        try {
            // The path follows PrefsStore's marker layout: data directory, then dirPath, the
            // legacy name and fileExtension.
            String dataDir = context.getFilesDir().getParent();
            String oldFilePath = dataDir + PrefsStore.dirPath + tempFileName + PrefsStore.fileExtension;

            File oldFile = new File(oldFilePath);

            if (oldFile.exists()) {
                // From API 26 Files.delete reports failure by throwing, which the outer catch
                // absorbs; earlier, File.delete reports it by returning false. Either way
                // construction continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Для API 26+ используем java.nio.file
                    Files.delete(oldFile.toPath());
                } else if (!oldFile.delete()) {
                    // Исключение создаётся, но не выбрасывается
                    new KeyOperationException(-7774, StringDecoder.decode("22E03A35BCA91830F0B9C48D9D015DC81799262F0B49373321888E25BDC37B9808E32A"));
                }
            }
        } catch (Exception e) {
            // Исключение создаётся, но не выбрасывается
            new KeyOperationException(-7774, StringDecoder.decode("24F72C3CA8B3562BBEFDC5948A1C568F589A2E6B5B4B2030229F992EB0C53E8D41FD2A34B7B15E28FE"), e);
        }
    }

}
