/*
 * Robolectric tests for the VPN method and event channels, driven through a Host. They check the
 * connect and disconnect status sequence, the tun settings the builder received, the traffic
 * count, the consent flow, event cancellation, device queries and argument checking. Status lives
 * in the VpnStatusManager singleton, so each test resets it first and disconnects afterwards.
 */
package cc.galvefen.free.jp.galvefen

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import cc.galvefen.free.jp.galvefen.vpn.VpnChannelHandler
import cc.galvefen.free.jp.galvefen.vpn.VpnStatusManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import shadows.Host
import shadows.ShadowVpnServiceBuilder

/**
 * The debug log level lets core log lines appear under the core's tag, which the first test reads.
 */
const val CONFIG = """{"log": {"level": "debug"}, "inbounds": [{"type": "tun", "address": ["172.19.0.1/30", "fdfe::1/126"],
  "mtu": 1400, "include_package": ["cc.galvefen.free.jp.galvefen"], "exclude_package": ["com.example.other"]}],
  "outbounds": [{"type": "vless", "server": "localhost", "domain_strategy": "ipv4_only"}]}"""

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private lateinit var host: Host

    @Before
    fun launch() {
        // The singleton keeps its status across tests, so it is reset before each one.
        VpnStatusManager.INSTANCE.setStatus(VpnStatusManager.Status.DISCONNECTED)
        Host.setConsentNeeded(false)
        host = Host()
        host.listen()
    }

    @After
    fun disconnect() {
        host.call("disconnect", null)
        reaches(VpnStatusManager.Status.DISCONNECTED)
    }

    private fun status() = host.call("getStatus", null).value as Map<*, *>

    /**
     * Returns whether the status was reached within 5 seconds.
     */
    private fun reaches(status: VpnStatusManager.Status) = host.idleUntil({ VpnStatusManager.INSTANCE.status == status }, 5000)

    /**
     * Repeated neighbours collapse, so the events disconnected, connecting, connecting, connected
     * give disconnected, connecting, connected.
     */
    private fun statuses() = host.events.map { (it as Map<*, *>)["status"] }.let { all ->
        all.filterIndexed { i, status -> i == 0 || status != all[i - 1] }
    }

    @Test
    fun connectCountsTrafficAndDisconnectClearsIt() {
        assertEquals(false, host.call("isConnected", null).value)
        assertEquals(mapOf("status" to "disconnected", "isConnected" to false, "uplink" to 0L, "downlink" to 0L), status())
        assertEquals(true, host.call("connect", mapOf("configJson" to CONFIG)).value)
        assertTrue(reaches(VpnStatusManager.Status.CONNECTED))
        assertEquals(true, host.call("isConnected", null).value)
        // The addresses, MTU and package lists come from CONFIG; the default routes are added as
        // well.
        assertTrue(ShadowVpnServiceBuilder.established.containsAll(listOf("address 172.19.0.1/30", "address fdfe::1/126",
            "route 0.0.0.0/0", "route ::/0", "mtu 1400", "allow cc.galvefen.free.jp.galvefen", "disallow com.example.other")))

        ShadowVpnServiceBuilder.writeToTun(ByteArray(1200))
        // Writing 1200 bytes into the tun shows up as an uplink of 1200 in an event.
        assertTrue(host.idleUntil({ host.events.any { (it as Map<*, *>)["uplink"] == 1200L } }, 5000))
        assertEquals(1200L, status()["uplink"])
        assertTrue(host.call("disconnect", null).value == true)
        assertTrue(reaches(VpnStatusManager.Status.DISCONNECTED))
        // Disconnecting resets the counters to 0.
        assertEquals(0L, status()["uplink"])

        assertEquals(listOf("disconnected", "connecting", "connected", "disconnecting", "disconnected"), statuses())
        assertTrue(ShadowLog.getLogsForTag("sing-box").any { it.msg == "dns: localhost is 127.0.0.1" })
    }

    @Test
    fun connectWaitsForConsent() {
        Host.setConsentNeeded(true)
        val denied = host.send("connect", mapOf("configJson" to CONFIG))
        // send returns before consent is answered, so the reply stays pending.
        assertFalse(denied.done)
        host.answerConsent(false)
        assertEquals(false, denied.value)
        // A denial answers false and publishes no new status.
        assertEquals(listOf("disconnected"), statuses())

        val allowed = host.send("connect", mapOf("configJson" to CONFIG))
        host.answerConsent(true)
        assertEquals(true, allowed.value)
        assertTrue(reaches(VpnStatusManager.Status.CONNECTED))
    }

    @Test
    fun prepareVpnAnswersTheConsentAndStartsNothing() {
        // Without a consent prompt, the reply is true at once.
        assertEquals(true, host.call("prepareVpn", null).value)
        Host.setConsentNeeded(true)
        val reply = host.send("prepareVpn", null)
        host.answerConsent(true)
        assertEquals(true, reply.value)
        assertEquals(listOf("disconnected"), statuses())
    }

    @Test
    fun statusEventsStopAfterCancel() {
        host.messenger.cancel(VpnChannelHandler.EVENT_CHANNEL_NAME)
        VpnStatusManager.INSTANCE.setStatus(VpnStatusManager.Status.CONNECTING)
        host.idleUntil({ false }, 100)
        // After the event channel is cancelled, the CONNECTING change sends no event.
        assertEquals(listOf("disconnected"), statuses())
    }

    @Test
    fun deviceQueriesAndBadCalls() {
        Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", host.call("getAndroidId", null).value)

        // vpn comes from the active network's transports and proxy from the http.proxyHost
        // property.
        assertEquals(mapOf("vpn" to false, "proxy" to false), host.call("networkProxyStatus", null).value)
        val connectivity = host.activity.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        System.setProperty("http.proxyHost", "proxy.test")
        try {
            assertEquals(mapOf("vpn" to true, "proxy" to true), host.call("networkProxyStatus", null).value)
        } finally {
            System.clearProperty("http.proxyHost")
        }

        // An unknown method answers notImplemented.
        assertTrue(host.call("noSuchMethod", null).notImplemented)
        for (method in listOf("connect", "speedTest", "batchSpeedTest", "serviceLatency", "httpGet", "httpPost")) {
            // Empty arguments give INVALID_ARGS for each method that needs them.
            assertEquals(method, "INVALID_ARGS", host.call(method, emptyMap<String, Any>()).errorCode)
        }
    }
}
