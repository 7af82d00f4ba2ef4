/* Stand-in for Play services' binding helper, which no registry here serves: see README. */
package compat;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;

import binding.ServiceConnectionHandler;

public final class ServiceBinding {
    private ServiceBinding() {
    }

    /** API 29+: the same bind flags as the plain path, with callbacks on the executor. */
    public static boolean bindWithExecutor(Context context, Intent intent, Executor executor, ServiceConnectionHandler connection) {
        return context.bindService(intent, 4225, executor, connection);
    }
}
