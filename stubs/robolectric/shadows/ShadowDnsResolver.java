/* Stand-in for Android's system resolver under Robolectric (a shadow, for tests and the example): see README. */
package shadows;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * query answers from InetAddress lookups; rawQuery sends the message over UDP to the server that
 * the setting dns.server (host:port) names. A cancelled query is never answered.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    /** The network that the last query went out on. */
    public static volatile Network lastNetwork;

    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor, CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        query(network, domain, 0, flags, executor, signal, callback);
    }

    /**
     * Answers from the JVM's own lookup and ignores network and flags, while Android asks that
     * network's DNS servers; any failed lookup gives an empty answer with rcode 3 here.
     */
    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor, CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        lastNetwork = network;
        executor.execute(() -> {
            List<InetAddress> answer = new ArrayList<>();
            int rcode = 0;
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    if (nsType == 0 || (nsType == DnsResolver.TYPE_A) == (address instanceof Inet4Address)) {
                        answer.add(address);
                    }
                }
            } catch (UnknownHostException e) {
                rcode = 3; // NXDOMAIN
            }
            // A null signal throws here, though Android's resolver accepts a null one.
            if (!signal.isCanceled()) {
                callback.onAnswer(answer, rcode);
            }
        });
    }

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor, CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        lastNetwork = network;
        executor.execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                signal.setOnCancelListener(socket::close);
                String[] server = System.getProperty("dns.server", "").split(":");
                // Sends only to the dns.server setting, not the network's servers, and sets no
                // timeout, so an unanswered query waits until cancelled; Android's resolver times
                // out instead.
                socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[server.length - 1])));
                socket.send(new DatagramPacket(query, query.length));
                DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
                socket.receive(reply);
                byte[] answer = Arrays.copyOf(reply.getData(), reply.getLength());
                if (answer.length < 12 || answer[0] != query[0] || answer[1] != query[1]) {
                    callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, new IOException("malformed DNS answer")));
                } else {
                    callback.onAnswer(answer, answer[3] & 0x0f);
                }
            } catch (IOException | RuntimeException e) {
                if (!signal.isCanceled()) {
                    int errno = e instanceof PortUnreachableException ? OsConstants.ECONNREFUSED : OsConstants.EIO;
                    callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, new ErrnoException("rawQuery", errno, e)));
                }
            }
        });
    }
}
