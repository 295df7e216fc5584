package app.guard;

/**
 * Абстрактная проверка с отправкой отчетов.
 * Обеспечивает:
 * - Сохранение результатов
 * - Подсчет проблем
 * - Отправку отчета при подозрительном результате
 */
public abstract class ResultHandler extends BaseCheck {

    public static final String KEY_HANDLER_STATUS = StringDecoder.decode("05EA3930BBA27D2DBEB9C88F9F");

    public final ReportSink reporter;

    public ResultHandler(ReportDispatcher core, ReportSink reporter) {
        super(core);
        this.reporter = reporter;
    }

    /**
     * Сохраняет и отправляет результат проверки.
     *
     * @param result данные для отправки
     */
    public void report(ProbeResult result) {
        // The result is always saved first. The counter rises by one only when some flag is false,
        // and a report is sent only when isSuspicious holds.
        saveResult(KEY_HANDLER_STATUS, result);
        if (result.hasIssues()) incrementCount(KEY_HANDLER_STATUS, 1);
        if (result.isSuspicious()) reporter.log(1, KEY_HANDLER_STATUS);
    }
}
