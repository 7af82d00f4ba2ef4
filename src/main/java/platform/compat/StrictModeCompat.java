/*
 * Applies permitUnsafeIntentLaunch to a VM policy builder and returns the builder that the call
 * gives back.
 */
package platform.compat;

import android.os.StrictMode;

public abstract class StrictModeCompat {
    public static StrictMode.VmPolicy.Builder allowUnsafeIntentLaunch(StrictMode.VmPolicy.Builder builder) {
        return builder.permitUnsafeIntentLaunch();
    }
}
