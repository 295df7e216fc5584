/*
 * Base for checks that record a ProbeResult under one label, count results with issues and log
 * suspicious ones, and that set the debug and emulator permission flags in the shared
 * BitFlagStore.
 */
package app.guard;

/**
 * Абстрактная базовая проверка с расширенными возможностями:
 * - Хранение результатов
 * - Отправка отчетов
 * - Управление флагами настроек
 */
public abstract class ReportingCheck extends BaseReporter {

    public final BitFlagStore settings;

    public final ReportSink reporter;

    public static final String KEY_REPORT_STATUS = StringDecoder.decode("15EE2229BDB5");

    public static final String KEY_REPORT_LABEL = StringDecoder.xorDecode(StringDecoder.hexToBytes("00FF3F10B6B35A23A2B4D598"));

    public ReportingCheck(ReportDispatcher core, BitFlagStore settings, ReportSink reporter) {
        super(core, settings, reporter);
        this.settings = settings;
        this.reporter = reporter;

    }

    /**
     * Сохраняет и отправляет результаты проверки.
     *
     * @param result данные для отправки
     */
    public void report(ProbeResult result) {
        // Saving comes first, so every result is stored; hasIssues and isSuspicious are tested
        // separately, so a result can be counted without being logged or logged without being
        // counted.
        saveResult(KEY_REPORT_LABEL, result);
        if (result.hasIssues()) incrementCount(KEY_REPORT_LABEL, 1);
        if (result.isSuspicious()) reporter.log(1, KEY_REPORT_STATUS);
    }

    public void setDebugAllowed(boolean allowed) {
        settings.setFlag(Constants.Flags.DEBUG_ALLOWED, allowed);
    }

    public void setEmulatorAllowed(boolean allowed) {
        settings.setFlag(Constants.Flags.EMULATOR_ALLOWED, allowed);
    }
}
