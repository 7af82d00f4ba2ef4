/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

/** What the core needs from the app: the tun device and the system's DNS. */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    LocalDNSTransport localDNSTransport();
}
