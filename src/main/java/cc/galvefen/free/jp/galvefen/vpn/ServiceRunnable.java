/*
 * Runnable that acts on a GalveFenService when it runs. Kind 0 shuts the VPN down, and any other
 * kind stops the box asynchronously.
 */
package cc.galvefen.free.jp.galvefen.vpn;

public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final GalveFenService service;

    public ServiceRunnable(GalveFenService galveFenService, int kind) {
        this.kind = kind;
        this.service = galveFenService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GalveFenService.shutdownVpn(this.service);
                break;
            default:
                GalveFenService.stopBoxAsync(this.service);
                break;
        }
    }
}
