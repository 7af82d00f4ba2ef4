/* Stand-in for Play services' package wrapper, which no registry here serves: see README. */
package support;

import android.content.Context;

public final class PackageWrappers {
    public final Context context;

    private PackageWrappers(Context context) {
        this.context = context;
    }

    public static PackageWrappers from(Context context) {
        return new PackageWrappers(context);
    }
}
