/*
 * ThreadFactory that creates a DNS thread through AndroidLocalDNSTransport for kind 0, and a
 * GalveFenService worker thread for any other kind.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import java.util.concurrent.ThreadFactory;

public final class ServiceThreadFactory implements ThreadFactory {
    public final int kind;

    public ServiceThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return AndroidLocalDNSTransport.newDnsThread(runnable);
            default:
                return GalveFenService.newWorkerThread(runnable);
        }
    }
}
