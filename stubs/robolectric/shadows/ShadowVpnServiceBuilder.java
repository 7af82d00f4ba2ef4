/* Stand-in for Android's VPN system under Robolectric (a shadow, for tests and the example): see README. */
package shadows;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Records what a service configures and, on establish(), hands back a tun stand-in: a FIFO that
 * the core reads through the descriptor and whose other end writeToTun feeds.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established builder was given, as "address 10.0.0.1/30", "mtu 1500", … */
    public static volatile List<String> established = new ArrayList<>();
    private static volatile File tun;

    @RealObject
    private VpnService.Builder builder;
    private final List<String> config = new ArrayList<>();

    private VpnService.Builder record(String entry) {
        config.add(entry);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return record("allow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallow " + packageName);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        return record("underlying " + (networks == null ? 0 : networks.length));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = new File(Files.createTempDirectory("tun").toFile(), "tun");
        if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        established = config;
        tun = fifo;
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Writes bytes into the tun from the device's side, as apps sending through the VPN. */
    public static void writeToTun(byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(tun)) {
            out.write(bytes);
        }
    }
}
