import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import shadows.Host
import shadows.ShadowVpnServiceBuilder
import java.io.File

/**
 * The start: plays the Flutter side and Android's part against MainActivity, line by line from the
 * file that -Dexample.input names:
 *   call <method> [<JSON object of arguments>]   (a nested object or array is passed as its JSON text)
 *   consent needed | allow | deny                (the VPN consent dialog)
 *   write <bytes>                                (into the tun, as an app on the device would)
 *   wait <ms>
 * Prints each reply, each status event and the core's log.
 */
@RunWith(RobolectricTestRunner::class)
class GalveFenExample {
    @Test
    fun run() {
        val input = System.getProperty("example.input")?.takeIf { it.isNotEmpty() }
            ?: error("give the session file with -Dexample.input=<file>")
        val host = Host()
        host.listen()
        val replies = mutableListOf<Pair<String, Host.Reply>>()
        var events = 0
        var logs = 0
        fun report() {
            host.events.drop(events).forEach { println("event   $it") }
            events = host.events.size
            ShadowLog.getLogsForTag("sing-box").drop(logs).forEach { println("core    ${it.msg}") }
            logs = ShadowLog.getLogsForTag("sing-box").size
            replies.filter { it.second.done }.forEach { println("reply   ${it.first}: ${it.second}") }
            replies.removeAll { it.second.done }
        }
        report()
        for (line in File(input).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (command, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (command) {
                "call" -> {
                    val (method, json) = rest.split(Regex("\\s+"), 2).let { it[0] to it.getOrNull(1) }
                    val arguments = json?.let { text ->
                        val args = JSONObject(text)
                        args.keys().asSequence().associateWith { key ->
                            args.get(key).let { if (it is JSONObject || it is JSONArray) it.toString() else it }
                        }
                    }
                    val reply = host.send(method, arguments)
                    replies += method to reply
                    host.idleUntil({ reply.done || shadowOf(host.activity).peekNextStartedActivityForResult() != null }, 15_000)
                }
                "consent" -> if (rest == "needed") Host.setConsentNeeded(true) else host.answerConsent(rest == "allow")
                "write" -> ShadowVpnServiceBuilder.writeToTun(ByteArray(rest.toInt()))
                "wait" -> host.idleUntil({ false }, rest.toLong())
                else -> error("unknown command: $line")
            }
            host.idleUntil({ true }, 0)
            report()
        }
    }
}
