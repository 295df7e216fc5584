/*
 * Contract for checks: an on/off flag and an action run with a Context.
 */
package app.guard;

import android.content.Context;

public interface Check {
    boolean isEnabled();
    void execute(Context context);
}
