/*
 * Resolves DNS for the libbox core through Android's DnsResolver on a non-VPN network. exchange
 * forwards a raw DNS message and requires Android 10. lookup returns addresses as
 * newline-separated text and falls back to a blocking Network.getAllByName below Android 10. Each
 * asynchronous query blocks the caller on a CountDownLatch until the resolver callback, a cancel
 * from the ExchangeContext, or a 10-second timeout. Errors without an errno are stored in an
 * AtomicReference and rethrown on the calling thread after the wait.
 */
package cc.galvefen.free.jp.galvefen.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.system.ErrnoException
import cc.galvefen.libbox.ExchangeContext
import cc.galvefen.libbox.LocalDNSTransport
import dns.DnsResolverCompat
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class AndroidLocalDNSTransport(context: Context) : LocalDNSTransport {

    /**
     * Obtained through the application context, so the transport does not hold the caller's
     * Context.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Reports raw-message support on exactly the versions where exchange does not throw.
     */
    override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException("raw Android DNS requires Android 10 or newer")
        }

        val cancellationSignal = CancellationSignal()
        val done = CountDownLatch(1)
        val failure = AtomicReference<Exception?>()

        // Hands the context the same signal and latch the query uses, registered before the query
        // starts.
        ctx.onCancel(LocalDnsCallback(cancellationSignal, done, 1))
        DnsResolverCompat.query(
            DnsResolver.getInstance(),
            underlyingNetwork(),
            message,
            DNS_EXECUTOR,
            cancellationSignal,
            object : DnsResolver.Callback<ByteArray> {
                override fun onAnswer(answer: ByteArray, rcode: Int) {
                    // Rcode 0 means NOERROR and passes the answer bytes through; any other rcode
                    // is forwarded as an error code.
                    if (rcode == 0) {
                        ctx.rawSuccess(answer)
                    } else {
                        ctx.errorCode(rcode)
                    }
                    done.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    val cause = error.cause
                    // Errno failures are reported through the context. Other errors are kept so
                    // they can be thrown from the waiting thread rather than the executor thread.
                    if (cause is ErrnoException) {
                        ctx.errnoCode(cause.errno)
                    } else {
                        failure.set(error)
                    }
                    done.countDown()
                }
            }
        )
        awaitResult(done, cancellationSignal)
        // Rethrows a stored non-errno error only after the wait has returned.
        failure.get()?.let { throw it }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        val underlyingNetwork = underlyingNetwork()
        val legacyNetwork = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        // The blocking path does not use the requested address family. An unknown host is reported
        // as NXDOMAIN (3).
        if (legacyNetwork) {
            val addresses = try {
                underlyingNetwork.getAllByName(domain)
            } catch (_: UnknownHostException) {
                ctx.errorCode(RCODE_NXDOMAIN)
                return
            }
            ctx.success(addresses.mapNotNull { it.hostAddress }.joinToString("\n"))
            return
        }

        val cancellationSignal = CancellationSignal()
        val done = CountDownLatch(1)
        val failure = AtomicReference<Exception?>()
        ctx.onCancel(LocalDnsCallback(cancellationSignal, done, 0))
        val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
            override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                if (rcode == 0) {
                    ctx.success(answer.mapNotNull { it.hostAddress }.joinToString("\n"))
                } else {
                    ctx.errorCode(rcode)
                }
                done.countDown()
            }

            override fun onError(error: DnsResolver.DnsException) {
                val cause = error.cause
                if (cause is ErrnoException) {
                    ctx.errnoCode(cause.errno)
                } else {
                    failure.set(error)
                }
                done.countDown()
            }
        }
        // A network string ending in "4" queries A records only, and one ending in "6" queries
        // AAAA only. Any other string queries without a type, leaving the family choice to the
        // resolver.
        val dnsType = when {
            network.endsWith("4") -> DnsResolver.TYPE_A
            network.endsWith("6") -> DnsResolver.TYPE_AAAA
            else -> null
        }
        if (dnsType == null) {
            DnsResolverCompat.query(
                DnsResolver.getInstance(),
                underlyingNetwork,
                domain,
                DNS_EXECUTOR,
                cancellationSignal,
                callback
            )
        } else {
            DnsResolverCompat.query(
                DnsResolver.getInstance(),
                underlyingNetwork,
                domain,
                dnsType,
                DNS_EXECUTOR,
                cancellationSignal,
                callback
            )
        }
        awaitResult(done, cancellationSignal)
        failure.get()?.let { throw it }
    }

    private fun awaitResult(done: CountDownLatch, cancellationSignal: CancellationSignal) {
        // If the latch is released by the callback or a cancel within 10 seconds, this returns
        // normally. Otherwise the query is cancelled and a timeout is thrown.
        if (!done.await(DNS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            cancellationSignal.cancel()
            throw SocketTimeoutException("Android DNS query timed out")
        }
    }

    // Prefers a validated non-VPN network with internet access, then any such network, then the active one.
    private fun underlyingNetwork(): Network {
        // Networks whose capabilities are unavailable are dropped along with those lacking
        // internet or not-VPN.
        val networks = connectivityManager.allNetworks.filter { network ->
            connectivityManager.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            } == true
        }

        return networks.firstOrNull { network ->
            connectivityManager.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } ?: networks.firstOrNull()
            ?: connectivityManager.activeNetwork
            ?: throw IllegalStateException("missing active Android network")
    }

    companion object {
        private const val DNS_TIMEOUT_SECONDS = 10L
        private const val RCODE_NXDOMAIN = 3
        /**
         * Threads are created on demand and reused while idle.
         */
        private val DNS_EXECUTOR: ExecutorService = Executors.newCachedThreadPool(ServiceThreadFactory(0))

        @JvmStatic
        fun cancelLookup(signal: CancellationSignal, latch: CountDownLatch) {
            signal.cancel()
            latch.countDown()
        }

        @JvmStatic
        fun cancelExchange(signal: CancellationSignal, latch: CountDownLatch) {
            signal.cancel()
            latch.countDown()
        }

        @JvmStatic
        fun newDnsThread(runnable: Runnable): Thread =
            Thread(runnable, "android-dns").apply { isDaemon = true }
    }
}
