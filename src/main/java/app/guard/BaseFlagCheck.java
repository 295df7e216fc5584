/*
 * Holds the caller's BitFlagStore and a ReportSink for subclasses, and its two setters write the
 * KEY_ENABLED and KEY_VISIBLE bits straight into that store.
 */
package app.guard;

/**
 * A check that writes its state into the caller's BitFlagStore.
 */
public abstract class BaseFlagCheck implements Check {

    public final BitFlagStore settings;
    public final ReportSink reporter;

    public BaseFlagCheck(BitFlagStore settings, ReportSink reporter) {
        this.settings = settings;
        this.reporter = reporter;
    }

    public void setEnabled(boolean enabled) {
        settings.setFlag(Constants.Flags.KEY_ENABLED, enabled);
    }

    public void setVisible(boolean visible) {
        settings.setFlag(Constants.Flags.KEY_VISIBLE, visible);
    }
}
