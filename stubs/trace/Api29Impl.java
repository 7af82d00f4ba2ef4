/* Stand-in for androidx.tracing's API 29 helper, which no registry here serves: see README. */
package trace;

import android.os.Trace;

public final class Api29Impl {
    private Api29Impl() {
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
