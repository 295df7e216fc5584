package app.guard;

import android.content.Context;

/**
 * Класс для проверки ключей и их состояния.
 * Он расширяет функциональность BaseFlagCheck и предоставляет методы
 * для проверки ключа и управления его состоянием.
 */
public final class KeyCheckRunner extends BaseFlagCheck {

    public final KeyStoreAdapter keyStore;

    /**
     * Конструктор для инициализации KeyCheckRunner с хранилищем ключей, настройками и получателем отчетов.
     *
     * @param keyStore Хранилище для работы с ключами.
     * @param settings Настройки для управления флагами.
     * @param reporter Получатель отчетов.
     */
    public KeyCheckRunner(KeyStoreAdapter keyStore, BitFlagStore settings, ReportSink reporter) {
        super(settings, reporter);
        this.keyStore = keyStore;
    }

    @Override
    public boolean isEnabled() {
        // Returning false places this check in BackgroundMonitor's deferred pass. execute only
        // refreshes visibility and never calls checkKey.
        return false;
    }

    @Override
    public void execute(Context context) {
        updateState();
    }

    /**
     * Проверяет наличие ключа в хранилище.
     * Если ключ отсутствует, выполняется его восстановление.
     *
     * @param rootStore Хранилище с ключом для проверки.
     */
    public void checkKey(KeyStore2 rootStore) {
        // An invalid adapter disables the check without touching rootStore.
        if (!keyStore.isKeyValid()) {
            setEnabled(false);
            return;
        }
        boolean isAbsent = false;
        // isAbsent is set before repairKey, so a failed repair still ends enabled. A lookup error
        // other than -7779 leaves it false, and the check ends disabled.
        try {
            isAbsent = isKeyMissing(rootStore);
            if (isAbsent) repairKey(rootStore);
        } catch (KeyOperationException ignored) {

        }
        setEnabled(isAbsent);
    }

    /**
     * Обновляет состояние видимости по валидности ключа в хранилище.
     */
    public void updateState() {
        setVisible(keyStore.isKeyValid());
    }

    /**
     * Проверяет, отсутствует ли ключ в хранилище: отсутствие
     * определяется по исключению с кодом -7779 при получении ключа.
     *
     * @param rs Хранилище с ключом для проверки.
     * @return true, если ключ отсутствует, иначе false.
     * @throws KeyOperationException Если при получении ключа возникла другая ошибка.
     */
    public final boolean isKeyMissing(KeyStore2 rs) throws KeyOperationException {
        boolean isAbsent = false;
        try {
            rs.getKey();
        } catch (KeyOperationException e) {
            // Only code -7779 means missing; any other code is rethrown. A successful getKey means
            // the key is present.
            if (e.getErrorCode() == -7779) isAbsent = true;
            else throw e;
        }
        return isAbsent;
    }

    /**
     * Создаёт ключ, если проверка isKeyValid успешна, затем вызывает ensureValid.
     *
     * @param rs Хранилище с ключом для работы.
     * @throws KeyOperationException Если возникла ошибка при проверке или создании ключа.
     */
    public final void repairKey(KeyStore2 rs) throws KeyOperationException {
        // createKey runs only when isKeyValid returns true. ensureValid runs either way.
        if (rs.isKeyValid()) {
            rs.createKey();
        }
        ensureValid(rs);
    }

    /**
     * Удаляет ключ, если проверка isKeyValid не пройдена.
     *
     * @param rs Хранилище с ключом.
     */
    public void ensureValid(KeyStore2 rs) {
        // Errors from the check or the delete are swallowed, so this step never makes repairKey
        // fail.
        try {
            if (!rs.isKeyValid()) rs.deleteKey();
        } catch (KeyOperationException ignored) {

        }
    }

}
