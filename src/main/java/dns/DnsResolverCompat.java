/*
 * Thin forwards to android.net.DnsResolver, each passing FLAG_EMPTY. One overload sends a raw DNS
 * message and gets the answer bytes back. The other two resolve a domain to addresses, either of
 * any type or of one given record type. Answers and errors reach the callback on the given
 * executor, and the cancellation signal can abort a query in flight.
 */
package dns;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class DnsResolverCompat {
    /**
     * DnsResolver exists only from Android 10, so callers must check SDK_INT first. Each query is
     * sent with the plain flag.
     */
    public static void query(DnsResolver dnsResolver, Network network, byte[] message, Executor executor, CancellationSignal cancellationSignal, DnsResolver.Callback<? super byte[]> callback) {
        // rawQuery takes a whole wire-format message and returns the answer unparsed.
        dnsResolver.rawQuery(network, message, DnsResolver.FLAG_EMPTY, executor, cancellationSignal, callback);
    }

    public static void query(DnsResolver dnsResolver, Network network, String domain, Executor executor, CancellationSignal cancellationSignal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        dnsResolver.query(network, domain, DnsResolver.FLAG_EMPTY, executor, cancellationSignal, callback);
    }

    /**
     * nsType, such as DnsResolver.TYPE_A or TYPE_AAAA, limits the answer to one record type.
     */
    public static void query(DnsResolver dnsResolver, Network network, String domain, int nsType, Executor executor, CancellationSignal cancellationSignal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        dnsResolver.query(network, domain, nsType, DnsResolver.FLAG_EMPTY, executor, cancellationSignal, callback);
    }
}
