/*
 * Tests three parts of the service: a bad config while connecting ends in ERROR status,
 * TrafficMonitor against a running core, and VpnStatusManager ignoring traffic unless connected.
 * The tests share the VpnStatusManager singleton and the core's running state, so each puts them
 * back in a finally block.
 */
package cc.galvefen.free.jp.galvefen.vpn

import android.os.ParcelFileDescriptor
import cc.galvefen.free.jp.galvefen.vpn.VpnStatusManager.Status
import cc.galvefen.libbox.Libbox
import cc.galvefen.libbox.LocalDNSTransport
import cc.galvefen.libbox.PlatformInterface
import cc.galvefen.libbox.TunOptions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import shadows.Host

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test
    fun badConfigEndsInError() {
        Host.setConsentNeeded(false)
        val host = Host()
        // "not json" fails to parse, and the second config has no inbound of type tun, which
        // BoxService rejects.
        for (config in listOf("not json", """{"inbounds": [{"type": "mixed"}]}""")) {
            // Resets the shared status so each config starts from DISCONNECTED.
            VpnStatusManager.INSTANCE.setStatus(Status.DISCONNECTED)
            // connect is expected to return true at once. The failure shows up only later as ERROR
            // status, polled for up to 5000 ms.
            assertEquals(true, host.call("connect", mapOf("configJson" to config)).value)
            assertTrue(host.idleUntil({ VpnStatusManager.INSTANCE.status == Status.ERROR }, 5000))
        }
        assertTrue(ShadowLog.getLogsForTag("GalveFenService").all { it.msg.startsWith("VPN start failed") })
    }

    @Test
    fun trafficMonitorMirrorsLogsOnlyWhenAsked() {
        // A 10-byte file stands in for the tun, so the core's reader counts 10 bytes of uplink and
        // then reaches end of file.
        val file = File.createTempFile("tun", null).apply { writeBytes(ByteArray(10)) }
        val tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val box = Libbox.newService("""{"inbounds": [{"type": "tun"}]}""", object : PlatformInterface {
            override fun openTun(options: TunOptions) = tun.fd
            // The config has no outbounds, so DNS is never asked for, and throwing here proves it.
            override fun localDNSTransport(): LocalDNSTransport = throw AssertionError("no server to resolve")
        })
        box.start()
        val traffic = mutableListOf<Pair<Any?, Any?>>()
        try {
            for (mirrorLogs in listOf(false, true)) {
                val monitor = TrafficMonitor(mirrorLogs) { up, down -> traffic.add(up to down) }
                monitor.start()
                Thread.sleep(300)
                monitor.stop()
                // A second stop must do no harm.
                monitor.stop()
                // Log lines under the "sing-box" tag are expected only when the monitor was built
                // with mirrorLogs true.
                assertEquals(mirrorLogs, ShadowLog.getLogsForTag("sing-box").isNotEmpty())
            }
            assertTrue(traffic.isNotEmpty())
        } finally {
            box.close()
            tun.close()
        }
        // box.close cleared the running core, so connect fails and the monitor is expected to log
        // that failure.
        TrafficMonitor(true) { _, _ -> }.start()
        assertTrue(ShadowLog.getLogsForTag(TrafficMonitor.TAG).any { it.msg == "status client connect failed" })
    }

    @Test
    fun statusManagerCountsTrafficOnlyWhileConnected() {
        val manager = VpnStatusManager.INSTANCE
        val changes = mutableListOf<Any?>()
        manager.setListener { changes.add(it) }
        try {
            manager.setStatus(Status.CONNECTING)
            // Ignored while CONNECTING, so uplink stays 0.
            manager.setTraffic(5, 6)
            assertEquals(0L, manager.statusMap["uplink"])
            manager.setConnected(true)
            manager.setTraffic(5, 6)
            assertEquals(mapOf("status" to "connected", "isConnected" to true, "uplink" to 5L, "downlink" to 6L), manager.statusMap)
            manager.setStatus(Status.DISCONNECTING)
            // Leaving the connected state resets the counters to 0.
            assertEquals(0L, manager.statusMap["downlink"])
            // Expects four notifications: CONNECTING, connected, the accepted traffic and
            // DISCONNECTING, with no notification for the traffic that was ignored.
            assertEquals(4, changes.size)
        } finally {
            // Puts the singleton back so later tests see DISCONNECTED and no listener.
            manager.setListener(null)
            manager.setStatus(Status.DISCONNECTED)
        }
    }
}
