package cc.galvefen.free.jp.galvefen

import android.net.NetworkCapabilities
import android.provider.Settings
import cc.galvefen.free.jp.galvefen.vpn.VpnStatusManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import shadows.Host
import shadows.ShadowVpnServiceBuilder

const val CONFIG = """{"log": {"level": "debug"}, "inbounds": [{"type": "tun", "address": ["172.19.0.1/30", "fdfe::1/126"],
  "mtu": 1400, "include_package": ["cc.galvefen.free.jp.galvefen"], "exclude_package": ["com.example.other"]}],
  "outbounds": [{"type": "vless", "server": "localhost", "domain_strategy": "ipv4_only"}]}"""

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private lateinit var host: Host

    @Before
    fun launch() {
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

    private fun reaches(status: VpnStatusManager.Status) = host.idleUntil({ VpnStatusManager.INSTANCE.status == status }, 5000)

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
        assertTrue(ShadowVpnServiceBuilder.established.containsAll(listOf("address 172.19.0.1/30", "address fdfe::1/126",
            "route 0.0.0.0/0", "route ::/0", "mtu 1400", "allow cc.galvefen.free.jp.galvefen", "disallow com.example.other")))

        ShadowVpnServiceBuilder.writeToTun(ByteArray(1200))
        assertTrue(host.idleUntil({ host.events.any { (it as Map<*, *>)["uplink"] == 1200L } }, 5000))
        assertEquals(1200L, status()["uplink"])
        assertTrue(host.call("disconnect", null).value == true)
        assertTrue(reaches(VpnStatusManager.Status.DISCONNECTED))
        assertEquals(0L, status()["uplink"])

        assertEquals(listOf("disconnected", "connecting", "connected", "disconnecting", "disconnected"), statuses())
    }
}
