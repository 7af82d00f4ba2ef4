package cc.galvefen.free.jp.galvefen;

import engine.Engine;

import android.content.Intent;

import cc.galvefen.free.jp.galvefen.vpn.VpnChannelHandler;

import intrinsics.NullChecks;

import io.flutter.embedding.android.g_2;

public final class MainActivity extends g_2 {

    private VpnChannelHandler vpnChannelHandler;

    @Override
    public void configureFlutterEngine(Engine flutterEngine) {
        NullChecks.requireParameter(flutterEngine, "flutterEngine");
        // The engine is set up by super first; the handler's channel is registered on it
        // afterwards.
        super.configureFlutterEngine(flutterEngine);
        VpnChannelHandler vpnChannelHandler = new VpnChannelHandler(this);
        this.vpnChannelHandler = vpnChannelHandler;
        vpnChannelHandler.register(flutterEngine);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result arriving before configureFlutterEngine has run throws here.
        VpnChannelHandler vpnChannelHandler = this.vpnChannelHandler;
        if (vpnChannelHandler == null) {
            NullChecks.throwUninitialized("vpnChannelHandler");
            throw null;
        }
        // The VPN handler gets the result first. When it claims the result, super is not called.
        if (vpnChannelHandler.onActivityResult(requestCode, resultCode)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
