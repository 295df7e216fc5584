package app.guard;

import java.security.Key;

/**
 * Интерфейс абстракции для работы с ключом в хранилище.
 *
 * @see KeyOperationException
 */
public interface KeyStore2 {

    /**
     * Создаёт ключ.
     *
     * @throws KeyOperationException при ошибках создания ключа
     */
    void createKey() throws KeyOperationException;

    /**
     * Удаляет ключ.
     *
     * @throws KeyOperationException при ошибках удаления
     */
    void deleteKey() throws KeyOperationException;

    /**
     * Возвращает ключ из хранилища.
     *
     * @return объект {@link Key}
     * @throws KeyOperationException при ошибках получения ключа
     */
    Key getKey() throws KeyOperationException;

    /**
     * Проверяет состояние ключа.
     *
     * @return результат проверки
     * @throws KeyOperationException при ошибках проверки
     */
    boolean isKeyValid() throws KeyOperationException;

    /**
     * Расширенный интерфейс с дополнительной проверкой ключа.
     */
    interface KeyVerifier extends KeyStore2 {

        /**
         * Проверяет работоспособность ключа.
         *
         * @return результат проверки
         * @throws KeyOperationException при ошибках проверки
         */
        boolean isKeyUsable() throws KeyOperationException;
    }
}
