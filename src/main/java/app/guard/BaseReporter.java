package app.guard;

/**
 * Base class for checks that need reporting and reporting utilities.
 */
public abstract class BaseReporter extends BaseCheck {

    public static final String LOG_NAME = StringDecoder.decode("04E23A35B9B35036");
    public static final String ALT_NAME = StringDecoder.xorDecode(StringDecoder.hexToBytes("12E6222CB4A64B2BA2"));
    public final BitFlagStore flagStore;
    public final ReportSink logger;

    /**
     * @param core      report dispatcher
     * @param flagStore flag store
     * @param logger    evidence store
     */
    public BaseReporter(ReportDispatcher core, BitFlagStore flagStore, ReportSink logger) {
        super(core);
        this.flagStore = flagStore;
        this.logger = logger;
    }

    /**
     * Sets the failure flag from isSuspicious before storing the result. A count of 1 is added
     * only when the result has issues, and a log entry is written only when it is suspicious.
     */
    public void report(ProbeResult result) {
        applyFlag(result.isSuspicious());
        saveResult(ALT_NAME, result);

        if (result.hasIssues()) {
            incrementCount(ALT_NAME, 1);
        }
        if (result.isSuspicious()) {
            logger.log(1, LOG_NAME);
        }
    }

    public final void applyFlag(boolean isError) {
        flagStore.setFlag(Constants.Flags.CHECK_FAILED, isError);
    }

}
