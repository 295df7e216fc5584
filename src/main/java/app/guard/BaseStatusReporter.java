package app.guard;

/**
 * The base class for the checks we use for verifying app's status.
 */
public abstract class BaseStatusReporter extends BaseCheck {

    public static final String REPORT_KEY = StringDecoder.decode("09E02032AB");

    public final BitFlagStore preferences;
    public final ReportSink logger;

    /**
     * Constructs the basic app's status detector.
     *
     * @param reportMonitor the {@link ReportDispatcher} to dispatch a reports to.
     * @param preferences   the {@link BitFlagStore} to store preferences to.
     */
    public BaseStatusReporter(ReportDispatcher reportMonitor, BitFlagStore preferences, ReportSink logger) {
        super(reportMonitor);
        this.preferences = preferences;
        this.logger = logger;
    }

    /**
     * The flag is stored first. The count rises by 1 only when there are issues, and the log at
     * level 1 happens only when the status is suspicious. All three use the same key text.
     */
    public void applyStatus(ProbeResult status) {
        storeFlag(status.isSuspicious());

        saveResult(REPORT_KEY, status);

        if (status.hasIssues()) {
            incrementCount(REPORT_KEY, 1);
        }

        if (status.isSuspicious()) {
            logger.log(1, REPORT_KEY);
        }
    }

    public final void storeFlag(boolean status) {
        preferences.setFlag(Constants.Flags.STATUS, status);
    }
}
