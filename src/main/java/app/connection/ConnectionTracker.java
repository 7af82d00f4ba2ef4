/*
 * Binds and unbinds Android services while tolerating the usual failures. bindTracked refuses to
 * bind when the explicit target's package is marked stopped, and returns false in that case.
 * Otherwise it uses the executor-based ServiceBinding path on Android Q and later when an executor
 * is supplied, and falls back to Context.bindService with fixed flags. unbind swallows the
 * exceptions that unbinding an unknown or already released connection can raise.
 */
package app.connection;

import compat.ServiceBinding;

import binding.ServiceConnectionHandler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import support.PackageWrappers;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ConnectionTracker {

    public static volatile ConnectionTracker instance;
    public static final Object lock = new Object();

    /**
     * Errors of these three types are discarded, so unbinding twice, or unbinding a handler that
     * was never bound, does not throw to the caller.
     */
    public final void unbind(Context context, ServiceConnectionHandler serviceConnectionHandler) {
        try {
            context.unbindService(serviceConnectionHandler);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
            // ignore
        }
    }

    public final boolean bindTracked(Context context, String label, Intent intent,
                                     ServiceConnectionHandler serviceConnectionHandler,
                                     Executor executor) {
        // The stopped-package check runs only for intents with an explicit component; implicit
        // intents go straight to binding.
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            try {
                if ((PackageWrappers.from(context).context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException unused) {
                // ignore
            }
        }

        // Both conditions are needed: without an executor, even Q and later devices use the plain
        // bindService call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null) {
            return ServiceBinding.bindWithExecutor(context, intent, executor, serviceConnectionHandler);
        } else {
            return context.bindService(intent, serviceConnectionHandler, 4225);
        }
    }
}
