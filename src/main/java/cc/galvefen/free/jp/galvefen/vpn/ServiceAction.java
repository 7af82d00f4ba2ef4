/*
 * Kotlin Function0 that runs one of three actions chosen by kind against the wrapped context.
 * Kinds 0 and 1 return what the GalveFenService helper gives back. Any other kind relaunches the
 * app's launcher activity and returns Unit.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import kotlin.Unit;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import kotlin.jvm.functions.Function0;

public final class ServiceAction implements Function0 {
    public final ContextWrapper contextWrapper;
    public final int kind;

    public ServiceAction(ContextWrapper contextWrapper, int kind) {
        this.kind = kind;
        this.contextWrapper = contextWrapper;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 require the wrapper to be a GalveFenService. Any other kind requires an
        // Activity. A mismatch throws ClassCastException.
        switch (this.kind) {
            case 0:
                return GalveFenService.getConnectivityManager((GalveFenService) this.contextWrapper);
            case 1:
                return GalveFenService.createTrafficMonitor((GalveFenService) this.contextWrapper);
            default:
                Activity activity = (Activity) this.contextWrapper;
                Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (launchIntentForPackage != null) {
                    // The launch intent has its package cleared, and CLEAR_TOP makes an existing
                    // instance of the launcher activity come to the front with the activities
                    // above it finished.
                    launchIntentForPackage.setPackage(null);
                    launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(launchIntentForPackage);
                return Unit.INSTANCE;
        }
    }
}
