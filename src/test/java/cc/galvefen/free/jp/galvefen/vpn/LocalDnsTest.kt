/*
 * Tests AndroidLocalDNSTransport under Robolectric against a UDP responder on loopback, whose
 * reply function each test can swap. Before each test the dns.server system property is set to the
 * responder's address, and the responder is closed after it. The lookup and exchange helpers give
 * each call a fresh ExchangeContext and return it, so a test reads addresses, answer, rcode or
 * errno from it. The last test changes the networks of the shadow ConnectivityManager and checks
 * which one ShadowDnsResolver saw last.
 */
package cc.galvefen.free.jp.galvefen.vpn

import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.system.OsConstants
import org.robolectric.RuntimeEnvironment
import cc.galvefen.libbox.ExchangeContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import shadows.ShadowDnsResolver

@RunWith(RobolectricTestRunner::class)
class LocalDnsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val transport = AndroidLocalDNSTransport(context)
    /**
     * Port 0 lets the system pick a free port; startResponder reads the bound port from localPort.
     */
    private val responder = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /**
     * Volatile because a test thread swaps this while the responder thread calls it. The default
     * echoes the query back, and a null result sends nothing.
     */
    @Volatile private var reply: (ByteArray) -> ByteArray? = { it }

    @Before
    fun startResponder() {
        System.setProperty("dns.server", "127.0.0.1:${responder.localPort}")
        // A daemon thread, so one blocked in receive does not keep the JVM alive. When
        // stopResponder closes the socket, receive throws, runCatching swallows it and the
        // isClosed check ends the loop.
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(512), 512)
            while (!responder.isClosed) {
                runCatching { responder.receive(packet) }.onSuccess {
                    // copyOf(packet.length) trims the 512-byte buffer to the datagram actually
                    // received, and the reply goes back to the sender's address.
                    reply(packet.data.copyOf(packet.length))?.let { responder.send(DatagramPacket(it, it.size, packet.socketAddress)) }
                }
            }
        }
    }

    @After
    fun stopResponder() = responder.close()

    private fun lookup(network: String, domain: String = "localhost") = ExchangeContext().also { transport.lookup(it, network, domain) }

    private fun exchange(message: ByteArray) = ExchangeContext().also { transport.exchange(it, message) }

    /**
     * Copies the query and overwrites its two flag bytes, with the rcode in the fourth byte. Each
     * call builds a new function, so answer(0)(query) is a fresh expected array.
     */
    private fun answer(rcode: Int) = { query: ByteArray -> query.copyOf().also { it[2] = 0x81.toByte(); it[3] = rcode.toByte() } }

    @Test
    fun lookupAsksForTheNetworksFamily() {
        // ip4 and udp6 each expect one address. "ip" expects both, joined by newlines in either
        // order, so they are compared as a set.
        assertEquals("127.0.0.1", lookup("ip4").addresses)
        assertEquals("0:0:0:0:0:0:0:1", lookup("udp6").addresses)
        assertEquals(setOf("127.0.0.1", "0:0:0:0:0:0:0:1"), lookup("ip").addresses.split("\n").toSet())
        // 3 is the DNS rcode for a name that does not exist.
        assertEquals(3, lookup("ip", "no-such-host.test").rcode)
    }

    @Test
    fun exchangePassesAnswersRcodesAndErrors() {
        // A bare 12-byte header with id 0x1234 that counts one question but carries none.
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        reply = answer(0)
        assertArrayEquals(answer(0)(query), exchange(query).answer)
        reply = answer(2)
        // A nonzero rcode is expected to set rcode and leave answer null.
        exchange(query).let { assertEquals(2, it.rcode); assertNull(it.answer) }
        // A single byte is shorter than a DNS header, so the transport should throw rather than
        // pass it on.
        reply = { byteArrayOf(0x12) }
        assertThrows(DnsResolver.DnsException::class.java) { exchange(query) }
        responder.close()
        // Once the responder is closed, the port refuses the datagram.
        assertEquals(OsConstants.ECONNREFUSED, exchange(query).errno)
        // ECONNREFUSED must be nonzero, or the errno check above would also pass on the default 0.
        assertTrue(OsConstants.ECONNREFUSED != 0)
    }

    @Test
    fun cancelReleasesTheWaitAndSilenceTimesOut() {
        // The responder now stays silent, so only cancel or a timeout can end the exchange.
        reply = { null }
        val ctx = ExchangeContext()
        thread { Thread.sleep(200); ctx.cancel() }
        val start = System.nanoTime()
        transport.exchange(ctx, ByteArray(12))
        // Cancel fires after 200 ms, so the exchange has to return well before 2 s.
        assertTrue(System.nanoTime() - start < 2_000_000_000L)
        assertThrows(SocketTimeoutException::class.java) { exchange(ByteArray(12)) }
    }

    @Test
    fun prefersValidatedPhysicalNetworks() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val active = context.getSystemService(ConnectivityManager::class.java).activeNetwork
        // Two networks, ids 101 and 102, besides the active one.
        val (plain, validated) = listOf(101, 102).map { ShadowNetwork.newInstance(it) }
        fun capabilities(vararg capabilities: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).removeCapability(NET_CAPABILITY_NOT_VPN)
            capabilities.forEach { shadowOf(caps).addCapability(it) }
        }
        for (network in listOf(plain, validated)) {
            connectivity.addNetwork(network, context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        }
        connectivity.setNetworkCapabilities(plain, capabilities(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_VPN))
        connectivity.setNetworkCapabilities(validated, capabilities(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_VALIDATED))
        // Both networks have the internet capability and are not VPNs, and the validated one wins.
        lookup("ip")
        assertEquals(validated, ShadowDnsResolver.lastNetwork)
        // Dropping NOT_VPN turns the validated network into a VPN, so the unvalidated physical one
        // is picked.
        connectivity.setNetworkCapabilities(validated, capabilities(NET_CAPABILITY_INTERNET))
        lookup("ip")
        assertEquals(plain, ShadowDnsResolver.lastNetwork)
        // With neither network usable, the lookup falls back to the active network.
        connectivity.setNetworkCapabilities(plain, capabilities())
        lookup("ip")
        assertEquals(active, ShadowDnsResolver.lastNetwork)
        connectivity.clearAllNetworks()
        // With no network at all, the lookup throws.
        assertThrows(IllegalStateException::class.java) { lookup("ip") }
    }
}
