package app.guard;

/**
 * Класс-контейнер для хранения результатов проверки устройства.
 *
 * <p>Поля:</p>
 * <ul>
 *   <li>{@code rooted} - результат проверки root</li>
 *   <li>{@code hooked} - результат проверки перехватов</li>
 *   <li>{@code emulated} - результат проверки эмулятора</li>
 *   <li>{@code latency} - задержка обработки</li>
 * </ul>
 *
 * <p>Флаги неизменяемы, latency может быть установлена позже.</p>
 */
public class ProbeResult {

    /** Результат проверки root. */
    public final boolean rooted;

    /** Результат проверки перехватов. */
    public final boolean hooked;

    /** Результат проверки эмулятора. */
    public final boolean emulated;

    /** Задержка обработки. */
    public Long latency = null;

    /**
     * Инициализирует результат проверки.
     *
     * @param rooted результат проверки root
     * @param hooked результат проверки перехватов
     * @param emulated результат проверки эмулятора
     */
    public ProbeResult(boolean rooted, boolean hooked, boolean emulated) {
        this.rooted = rooted;
        this.hooked = hooked;
        this.emulated = emulated;
    }

    /**
     * Null until setLatency is called, so callers must handle a missing value.
     */
    public Long getLatency() {
        return latency;
    }

    /**
     * Устанавливает время задержки обработки.
     *
     * @param value задержка
     */
    public void setLatency(long value) {
        this.latency = value;
    }

    /**
     * Определяет, нужно ли отправлять отчет.
     *
     * @return true если результат считается подозрительным
     */
    public boolean isSuspicious() {
        // The branch depends only on constant strings. One rule flags a result unless both rooted
        // and hooked are true; the other flags it unless rooted is true. emulated is ignored
        // either way.
        if (StringDecoder.decode("03EE3C30BB").contains(StringDecoder.xorDecode(StringDecoder.hexToBytes("07FA2335")))) {
            return !(rooted && hooked);
        }
        return !rooted;
    }

    /**
     * Проверяет наличие проблем.
     *
     * @return true если хотя бы один из флагов равен false
     */
    public boolean hasIssues() {
        // True when any of the three flags is false; for example, (true, true, false) has issues.
        return !(rooted && hooked && emulated);
    }

}
