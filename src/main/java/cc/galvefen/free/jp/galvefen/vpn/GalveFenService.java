/*
 * Hosts the tunnel core as a foreground VpnService. onStartCommand sends START_VPN to startVpn,
 * and STOP_VPN goes with onRevoke to stopVpn. startVpn queues the core's creation and start on a
 * single worker thread, and the core calls back into openTun, which builds the tun from its
 * TunOptions and keeps the descriptor in tun. A stop is queued on that same worker, so it runs
 * after any start queued before it; finish then closes the tun and stops the service. Progress
 * reaches VpnStatusManager as a status, a connected flag and traffic counts.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import cc.galvefen.free.jp.galvefen.R;
import cc.galvefen.libbox.BoxService;
import cc.galvefen.libbox.Libbox;
import cc.galvefen.libbox.LocalDNSTransport;
import cc.galvefen.libbox.PlatformInterface;
import cc.galvefen.libbox.RoutePrefix;
import cc.galvefen.libbox.TunOptions;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Runs the tunnel core on the config that START_VPN carries; STOP_VPN and a revoke stop it. The
 * core is started and stopped on one worker thread, the VPN is shut down on the main thread.
 */
public final class GalveFenService extends VpnService implements PlatformInterface {
    private static final String TAG = "GalveFenService";
    /**
     * The channel is created in startVpn before the foreground notification is built on it.
     */
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Each lazy runs its initializer on the first getValue; trafficMonitor.isInitialized in
     * stopBoxAsync depends on that.
     */
    private final Lazy connectivityManager = LazyKt.lazy(new ServiceAction(this, 0));
    private final Lazy trafficMonitor = LazyKt.lazy(new ServiceAction(this, 1));
    /**
     * One thread, so a start and a stop never overlap and run in the order they were queued; box
     * and mirrorLogs are written on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ServiceThreadFactory(1));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the config's log level on each start and read by createTrafficMonitor when a
     * monitor is built.
     */
    private boolean mirrorLogs;
    /**
     * Non-null from a successful newService until closeBox; when start throws, it is still set and
     * closeBox releases it.
     */
    private BoxService box;
    /**
     * Set by openTun; finish closes it and clears it.
     */
    private ParcelFileDescriptor tun;

    static ConnectivityManager getConnectivityManager(GalveFenService service) {
        return service.getSystemService(ConnectivityManager.class);
    }

    static TrafficMonitor createTrafficMonitor(GalveFenService service) {
        // The core's counts arrive boxed through a Kotlin function, so they are cast to Long and
        // Unit is returned.
        return new TrafficMonitor(service.mirrorLogs, (uplink, downlink) -> {
            VpnStatusManager.INSTANCE.setTraffic((Long) uplink, (Long) downlink);
            return Unit.INSTANCE;
        });
    }

    static Thread newWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "galvefen-worker");
        // A daemon thread does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    }

    /** On the worker: the traffic monitor and the core stopped, then the VPN shut down on main. */
    static void stopBoxAsync(GalveFenService service) {
        // The monitor is stopped only if one was ever built, so a stop after a failed start does
        // not create one.
        if (service.trafficMonitor.isInitialized()) {
            ((TrafficMonitor) service.trafficMonitor.getValue()).stop();
        }
        // The core is released on the worker before the tun is closed on the main thread.
        service.closeBox();
        service.mainHandler.post(new ServiceRunnable(service, 0));
    }

    static void shutdownVpn(GalveFenService service) {
        service.finish(VpnStatusManager.Status.DISCONNECTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing besides the return.
        String action = intent == null ? null : intent.getAction();
        if ("START_VPN".equals(action)) {
            startVpn(intent.getStringExtra("configJson"));
        } else if ("STOP_VPN".equals(action)) {
            stopVpn();
        }
        // If the process is killed, the system does not recreate the service; a new START_VPN is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Revocation takes the same stop path as STOP_VPN.
        stopVpn();
    }

    private void startVpn(String configJson) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // starts are harmless.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Foreground is entered on the calling thread, before any work is handed to the worker.
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.vpn_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build());
        // CONNECTING is published before the worker runs, so listeners see it at once.
        VpnStatusManager.INSTANCE.setStatus(VpnStatusManager.Status.CONNECTING);
        worker.execute(() -> {
            try {
                // Invalid JSON throws here and takes the ERROR path. For example,
                // {"log":{"level":"debug"}} gives level "debug" and mirrorLogs true, while a
                // config without "log" gives "" and false.
                JSONObject log = new JSONObject(configJson).optJSONObject("log");
                String level = log == null ? "" : log.optString("level");
                mirrorLogs = level.equals("debug") || level.equals("trace");
                // This service is passed as the PlatformInterface, so the core reaches openTun and
                // localDNSTransport through it.
                box = Libbox.newService(configJson, this);
                box.start();
                // Connected is set only once start returns without throwing.
                VpnStatusManager.INSTANCE.setConnected(true);
                ((TrafficMonitor) trafficMonitor.getValue()).start();
            } catch (Exception e) {
                Log.e(TAG, "VPN start failed: " + e.getMessage(), e);
                // This releases a partly started core; finish then runs on the worker, not the
                // main thread.
                closeBox();
                finish(VpnStatusManager.Status.ERROR);
            }
        });
    }

    private void stopVpn() {
        // DISCONNECTING is shown at once, while the stop waits behind any start still queued.
        VpnStatusManager.INSTANCE.setStatus(VpnStatusManager.Status.DISCONNECTING);
        worker.execute(new ServiceRunnable(this, 1));
    }

    private void closeBox() {
        // Clearing box makes a second call do nothing, since both the failure path and the stop
        // path call this.
        if (box != null) {
            box.close();
            box = null;
        }
    }

    /** Closes the tun, leaves the foreground and stops the service with the given status. */
    private void finish(VpnStatusManager.Status status) {
        try {
            // tun is null when openTun never ran or establish failed.
            if (tun != null) {
                tun.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "closing tun failed", e);
        }
        // It is cleared even when close threw, so a later finish does not close it again.
        tun = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // The final status is published only after the tun is closed and the service has been told
        // to stop.
        VpnStatusManager.INSTANCE.setStatus(status);
    }

    @Override
    public int openTun(TunOptions options) {
        Builder builder = new Builder().setSession(getString(R.string.app_name)).setMtu(options.getMTU());
        // One lambda serves both the IPv4 and IPv6 prefixes. Function1 is raw here, so each prefix
        // is cast.
        Function1 addAddress = prefix -> {
            builder.addAddress(((RoutePrefix) prefix).address(), ((RoutePrefix) prefix).prefix());
            return Unit.INSTANCE;
        };
        GalveFenServiceKt.forEachPrefix(options.getInet4Address(), addAddress);
        GalveFenServiceKt.forEachPrefix(options.getInet6Address(), addAddress);
        GalveFenServiceKt.forEachPrefix(options.getRouteAddress(), prefix -> {
            builder.addRoute(((RoutePrefix) prefix).address(), ((RoutePrefix) prefix).prefix());
            return Unit.INSTANCE;
        });
        // A listed package that is not installed is logged and skipped rather than failing the
        // tun.
        GalveFenServiceKt.forEachString(options.getIncludePackage(), name -> {
            try {
                builder.addAllowedApplication((String) name);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "package not installed: " + name);
            }
            return Unit.INSTANCE;
        });
        GalveFenServiceKt.forEachString(options.getExcludePackage(), name -> {
            try {
                builder.addDisallowedApplication((String) name);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "package not installed: " + name);
            }
            return Unit.INSTANCE;
        });
        Network network = ((ConnectivityManager) connectivityManager.getValue()).getActiveNetwork();
        // Passing null lets the system track its default network instead of one fixed network.
        builder.setUnderlyingNetworks(network == null ? null : new Network[] {network});
        tun = builder.establish();
        // establish returns null when the app has no VPN consent; the exception goes back to the
        // core's caller.
        if (tun == null) {
            throw new IllegalStateException("VPN not prepared: establish() gave no descriptor");
        }
        // Only the raw fd number goes to the core; tun still owns it and closes it in finish.
        return tun.getFd();
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return new AndroidLocalDNSTransport(this);
    }
}
