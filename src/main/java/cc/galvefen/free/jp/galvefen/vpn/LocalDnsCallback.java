/*
 * A libbox Func that cancels a pending local DNS operation when it is invoked. It passes its
 * cancellation signal and latch to AndroidLocalDNSTransport.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import android.os.CancellationSignal;

import cc.galvefen.libbox.Func;

import java.util.concurrent.CountDownLatch;

public final class LocalDnsCallback implements Func {
    public final int kind;
    public final CountDownLatch latch;
    public final CancellationSignal signal;

    public LocalDnsCallback(CancellationSignal cancellationSignal, CountDownLatch countDownLatch, int kind) {
        this.kind = kind;
        this.signal = cancellationSignal;
        this.latch = countDownLatch;
    }

    @Override
    public final void invoke() {
        switch (this.kind) {
            // Kind 0 cancels a lookup. Every other kind value, not just 1, falls through to
            // cancelling an exchange.
            case 0:
                AndroidLocalDNSTransport.cancelLookup(this.signal, this.latch);
                break;
            default:
                AndroidLocalDNSTransport.cancelExchange(this.signal, this.latch);
                break;
        }
    }
}
