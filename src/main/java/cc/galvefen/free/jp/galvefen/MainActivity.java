/*
 * Flutter host activity that creates a VpnChannelHandler once the engine is configured and
 * registers it on that engine. Activity results are offered to the handler first and reach the
 * default Flutter handling only when the handler declines them.
 */
package cc.galvefen.free.jp.galvefen;

import io.flutter.embedding.engine.FlutterEngine;

import android.content.Intent;

import cc.galvefen.free.jp.galvefen.vpn.VpnChannelHandler;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {

    private VpnChannelHandler vpnChannelHandler;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        this.vpnChannelHandler = new VpnChannelHandler(this);
        this.vpnChannelHandler.register(flutterEngine);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        VpnChannelHandler vpnChannelHandler = this.vpnChannelHandler;
        if (vpnChannelHandler == null) {
            // A result that arrives before configureFlutterEngine has run throws
            // UninitializedPropertyAccessException; the following throw only satisfies the
            // compiler.
            Intrinsics.throwUninitializedPropertyAccessException("vpnChannelHandler");
            throw null;
        }
        // A true return means the handler consumed this request code, so the superclass never sees
        // it.
        if (vpnChannelHandler.onActivityResult(requestCode, resultCode)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
