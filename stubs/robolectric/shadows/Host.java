/* Stand-in for the hosts around the app under Robolectric (for tests and the example): see README. */
package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cc.galvefen.free.jp.galvefen.MainActivity;
import cc.galvefen.free.jp.galvefen.vpn.GalveFenService;
import cc.galvefen.free.jp.galvefen.vpn.VpnChannelHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the Dart side (calls on the method channel, events from the status channel) and
 * Android's part (the VPN consent dialog, starting the service that the activity asked for)
 * around a launched MainActivity.
 */
public final class Host {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private ServiceController<GalveFenService> service;
    private int startId;

    /** Whether VpnService.prepare asks the user first. */
    public static void setConsentNeeded(boolean needed) {
        ShadowVpnService.setPrepareResult(needed ? new Intent("android.net.vpn.CONSENT") : null);
    }

    public void listen() {
        messenger.listen(VpnChannelHandler.EVENT_CHANNEL_NAME, events::add);
    }

    /** Sends a call; the reply may come later, on the main looper. */
    public Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        messenger.send(VpnChannelHandler.CHANNEL_NAME, method, arguments, reply);
        runServices();
        return reply;
    }

    /** Sends a call and waits up to 15 s for its reply. */
    public Reply call(String method, Object arguments) {
        Reply reply = send(method, arguments);
        idleUntil(() -> reply.done, 15_000);
        return reply;
    }

    /** Answers the open consent dialog as the user would. */
    public void answerConsent(boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (allow) {
            setConsentNeeded(false);
        }
        shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        runServices();
    }

    /** Starts the service for each intent the activity sent, as Android would. */
    public void runServices() {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(GalveFenService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper (and services asked for) until the condition holds or time is up. */
    public boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One reply on the method channel. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            value = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "pending" : notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + value : "success " + value;
        }
    }
}
