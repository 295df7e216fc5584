package app.guard;

import android.content.Context;
import android.util.Base64;

import java.util.UUID;

/**
 * Расширение {@link HashedPrefs} для хранения постоянного
 * идентификатора установки.
 *
 * Особенности:
 * - Использует UUID для генерации ID
 * - Хранит бинарные данные в Base64
 */
public final class DeviceIdStore extends HashedPrefs {

    /**
     * Ключ идентификатора установки.
     */
    public static final String KEY_INSTALL_ID = StringDecoder.decode("08E13C2DB9A95C2199B9");

    /**
     * Ключ для бинарных данных.
     */
    public static final String KEY_BYTES = StringDecoder.xorDecode(StringDecoder.hexToBytes("07E32E3EAB"));

    /**
     * Filled from the hashed preferences at construction. getInstallId does not return this field;
     * it reads secureStore instead.
     */
    public final String installId;

    public final SecureStorage secureStore;

    /**
     * Инициализация и генерация ID при первом запуске.
     *
     * @param context контекст приложения
     */
    public DeviceIdStore(Context context) {
        // The file is chosen by HashedPrefs using its own prefsName.
        super(context);

        // The first run stores a fresh random UUID and later runs read it back, so the ID lasts as
        // long as the preferences file does.
        if (!hasKey(KEY_INSTALL_ID)) {
            installId = UUID.randomUUID().toString();
            putString(KEY_INSTALL_ID, installId);
        } else {
            installId = getString(KEY_INSTALL_ID);
        }
        secureStore = new SecureStorage(context, StringDecoder.decode("15EC2D"), StringDecoder.decode("08EE3F1095F46A719799F489B5025AA017CD0C36027A04243080A13EECE1018412FE783BAAA65A3485B3D6DC"));
    }


    /**
     * Читает значение из защищённого хранилища.
     *
     * @return прочитанное значение
     */
    public String getInstallId() {
        return secureStore.read();
    }

    /**
     * Сохраняет бинарные данные (Base64-кодированные).
     *
     * @param bytes данные для сохранения
     */
    public void putBytes(byte[] bytes) {
        putString(KEY_BYTES, Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Получает бинарные данные (декодированные из Base64).
     *
     * @return сохраненные данные или массив из двух нулевых байтов
     */
    public byte[] getBytes() {
        // With nothing stored, this returns two zero bytes rather than null, and callers cannot
        // tell that apart from a stored {0, 0}.
        if (!hasKey(KEY_BYTES)) return new byte[2];
        return Base64.decode(getString(KEY_BYTES), Base64.NO_WRAP);
    }
}
