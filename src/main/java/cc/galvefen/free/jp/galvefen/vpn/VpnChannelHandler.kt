/*
 * Bridges Flutter to Android VPN control and to the Naza network helpers: onMethodCall sends each
 * method name on the method channel to a private handler, and that handler replies through its
 * Result. Handlers that call Naza run on Dispatchers.IO and switch back to Dispatchers.Main before
 * replying. Starting the VPN needs user consent first. When VpnService.prepare returns an intent,
 * the Result and the config wait in fields until the hosting activity forwards onActivityResult,
 * which then starts GalveFenService or replies with the consent outcome. Status flows the other
 * way: register installs a VpnStatusManager listener that pushes each status map into the sink
 * that onListen sets and onCancel clears.
 */
package cc.galvefen.free.jp.galvefen.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import cc.galvefen.naza.Naza
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the Flutter ↔ Android VPN method/event channels.
 *
 * MethodChannel "cc.galvefen.vpn":
 *   - isConnected: Boolean
 *   - getStatus: Map
 *   - connect(configJson): Boolean
 *   - disconnect: Boolean
 *   - prepareVpn: Boolean (requests VpnService.prepare())
 *   - getErrorLogs: drained error logs
 *
 * EventChannel "cc.galvefen.vpn/status":
 *   - Streams VPN status updates as Map
 */
class VpnChannelHandler(private val activity: FlutterActivity) :
        MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Result held while the system consent screen is open. connect or prepareVpn sets it, and
     * onActivityResult reads and clears it.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Config to start with once consent is granted. Only connect sets it, so null here tells
     * onActivityResult that the request came from prepareVpn.
     */
    private var pendingConfigJson: String? = null
    /**
     * Null while no Dart listener is subscribed, so status updates that arrive then are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    companion object {
        private const val TAG = "VpnChannelHandler"
        /**
         * onActivityResult handles only results that carry this code and returns false for all
         * others, so the activity can route them elsewhere.
         */
        const val VPN_REQUEST_CODE = 1001
        const val CHANNEL_NAME = "cc.galvefen.vpn"
        const val EVENT_CHANNEL_NAME = "cc.galvefen.vpn/status"
    }

    /** Register channels with FlutterEngine */
    fun register(flutterEngine: io.flutter.embedding.engine.FlutterEngine) {
        val methodChannel =
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        methodChannel.setMethodCallHandler(this)

        val eventChannel =
                EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL_NAME)
        // The status listener installed next reads eventSink when each update arrives, so it works
        // whether onListen runs before or after register. It launches on Dispatchers.Main because
        // Flutter channel calls must run on the platform thread.
        eventChannel.setStreamHandler(this)

        // Register status listener to push updates to Flutter
        VpnStatusManager.INSTANCE.setListener { statusMap ->
            CoroutineScope(Dispatchers.Main).launch { eventSink?.success(statusMap) }
        }
    }

    /**
     * Unknown method names fall through to notImplemented, which Dart receives as a
     * MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "Method call: ${call.method}")
        when (call.method) {
            "isConnected" -> isConnected(result)
            "getStatus" -> getStatus(result)
            "connect" -> connect(call, result)
            "disconnect" -> disconnect(result)
            "prepareVpn" -> prepareVpn(result)
            "getErrorLogs" -> getErrorLogs(result)
            "speedTest" -> speedTest(call, result)
            "batchSpeedTest" -> batchSpeedTest(call, result)
            "serviceLatency" -> serviceLatency(call, result)
            "discoverEndpoint" -> discoverEndpoint(result)
            "httpGet" -> httpGet(call, result)
            "httpPost" -> httpPost(call, result)
            "getAndroidId" -> getAndroidId(result)
            "networkProxyStatus" -> networkProxyStatus(result)
            else -> result.notImplemented()
        }
    }

    private fun isConnected(result: MethodChannel.Result) {
        // Only CONNECTED gives true; every other status gives false.
        result.success(VpnStatusManager.INSTANCE.getStatus() == VpnStatusManager.Status.CONNECTED)
    }

    private fun getStatus(result: MethodChannel.Result) {
        result.success(VpnStatusManager.INSTANCE.getStatusMap())
    }

    /**
     * The value from Naza.legacySpeedTest is converted with toInt before it is sent. Any exception
     * becomes a SPEED_TEST_FAILED error rather than a value.
     */
    private fun speedTest(call: MethodCall, result: MethodChannel.Result) {
        val configJson = call.argument<String>("configJson")
        if (configJson == null) {
            result.error("INVALID_ARGS", "Missing configJson", null)
            return
        }

        // The blocking Naza call runs on the IO dispatcher to keep it off the UI thread, and the
        // reply hops back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ms = Naza.legacySpeedTest(configJson).toInt()
                withContext(Dispatchers.Main) { result.success(ms) }
            } catch (e: Exception) {
                Log.e(TAG, "Speed test failed", e)
                withContext(Dispatchers.Main) { result.error("SPEED_TEST_FAILED", e.message, null) }
            }
        }
    }

    /**
     * The string from Naza.legacyBatchSpeedTest goes to Dart as-is, without parsing.
     */
    private fun batchSpeedTest(call: MethodCall, result: MethodChannel.Result) {
        val configsJson = call.argument<String>("configsJson")
        if (configsJson == null) {
            result.error("INVALID_ARGS", "Missing configsJson", null)
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = Naza.legacyBatchSpeedTest(configsJson)
                withContext(Dispatchers.Main) { result.success(json) }
            } catch (e: Exception) {
                Log.e(TAG, "Batch speed test failed", e)
                withContext(Dispatchers.Main) { result.error("BATCH_SPEED_TEST_FAILED", e.message, null) }
            }
        }
    }

    /**
     * Both configJson and probesJson are required; if either is missing, the handler replies with
     * an error before any work starts.
     */
    private fun serviceLatency(call: MethodCall, result: MethodChannel.Result) {
        val configJson = call.argument<String>("configJson")
        val probesJson = call.argument<String>("probesJson")
        if (configJson == null || probesJson == null) {
            result.error("INVALID_ARGS", "Missing configJson or probesJson", null)
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = Naza.legacyServiceLatency(configJson, probesJson)
                withContext(Dispatchers.Main) { result.success(json) }
            } catch (e: Exception) {
                Log.e(TAG, "Service latency failed", e)
                withContext(Dispatchers.Main) { result.error("SERVICE_LATENCY_FAILED", e.message, null) }
            }
        }
    }

    /**
     * Failures reply success(null) instead of an error, so Dart sees a null result rather than an
     * exception.
     */
    private fun discoverEndpoint(result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = Naza.discoverEndpoint()
                withContext(Dispatchers.Main) { result.success(json) }
            } catch (e: Exception) {
                Log.e(TAG, "discoverEndpoint failed", e)
                withContext(Dispatchers.Main) { result.success(null) }
            }
        }
    }

    /**
     * Headers default to "{}" when absent. Naza's JSON reply is copied key by key into a map. A
     * missing success key reads as false, and body, statusCode and error appear only if present.
     * Example: {"success":true,"statusCode":200} gives {success=true, statusCode=200} with no body
     * key.
     */
    private fun httpGet(call: MethodCall, result: MethodChannel.Result) {
        val targetUrl = call.argument<String>("address")
        val headers = call.argument<String>("headers") ?: "{}"
        if (targetUrl == null) {
            result.error("INVALID_ARGS", "Missing address", null)
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = Naza.httpGet(targetUrl, headers)
                // JSONObject throws on a reply that is not a JSON object. The catch turns that,
                // like any other failure, into a success:false map rather than a channel error.
                val obj = org.json.JSONObject(json)
                val map = HashMap<String, Any?>()
                map["success"] = obj.optBoolean("success", false)
                if (obj.has("body")) map["body"] = obj.optString("body", "")
                if (obj.has("statusCode")) map["statusCode"] = obj.optInt("statusCode", 0)
                if (obj.has("error")) map["error"] = obj.optString("error", "")
                withContext(Dispatchers.Main) { result.success(map) }
            } catch (e: Exception) {
                Log.e(TAG, "httpGet failed", e)
                withContext(Dispatchers.Main) { result.success(mapOf("success" to false, "error" to (e.message ?: "unknown error"))) }
            }
        }
    }

    /**
     * Only address and body are required. The optional encryptionKey and the resolveHost/resolveIp
     * pair choose which Naza call is made.
     */
    private fun httpPost(call: MethodCall, result: MethodChannel.Result) {
        val targetUrl = call.argument<String>("address")
        val body = call.argument<String>("body")
        val headers = call.argument<String>("headers") ?: "{}"
        val encryptionKey = call.argument<String>("encryptionKey")
        val resolveHost = call.argument<String>("resolveHost")
        val resolveIp = call.argument<String>("resolveIp")

        if (targetUrl == null || body == null) {
            result.error("INVALID_ARGS", "Missing address or body", null)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Resolve needs both host and ip. Example: encryptionKey plus resolveHost but no
                // resolveIp selects httpPostEncrypted, and the host is ignored.
                val json = if (encryptionKey != null && resolveHost != null && resolveIp != null) {
                    Naza.httpPostEncryptedWithResolve(targetUrl, headers, body, encryptionKey, resolveHost, resolveIp)
                } else if (encryptionKey != null) {
                    Naza.httpPostEncrypted(targetUrl, headers, body, encryptionKey)
                } else if (resolveHost != null && resolveIp != null) {
                    Naza.httpPostWithResolve(targetUrl, headers, body, resolveHost, resolveIp)
                } else {
                    Naza.httpPost(targetUrl, headers, body)
                }
                // The reply is mapped the same way as in httpGet.
                val obj = org.json.JSONObject(json)
                val map = HashMap<String, Any?>()
                map["success"] = obj.optBoolean("success", false)
                if (obj.has("body")) map["body"] = obj.optString("body", "")
                if (obj.has("statusCode")) map["statusCode"] = obj.optInt("statusCode", 0)
                if (obj.has("error")) map["error"] = obj.optString("error", "")
                withContext(Dispatchers.Main) { result.success(map) }
            } catch (e: Exception) {
                Log.e(TAG, "httpPost failed", e)
                withContext(Dispatchers.Main) { result.success(mapOf("success" to false, "error" to (e.message ?: "unknown error"))) }
            }
        }
    }

    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        val configJson = call.argument<String>("configJson")
        if (configJson == null) {
            result.error("INVALID_ARGS", "Missing configJson", null)
            return
        }

        // Need VPN permission first
        val intent = VpnService.prepare(activity)
        // A non-null intent means consent is not yet granted. The Result is parked, and the reply
        // is deferred to onActivityResult.
        if (intent != null) {
            // Permission not granted, request it
            pendingResult = result
            pendingConfigJson = configJson
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
            return
        }

        // Permission already granted, start VPN
        try {
            // ContextCompat.startForegroundService uses the foreground start where the platform
            // requires one and plain startService on older versions.
            val serviceIntent =
                    Intent(activity, GalveFenService::class.java).apply {
                        action = "START_VPN"
                        putExtra("configJson", configJson)
                    }
            ContextCompat.startForegroundService(activity, serviceIntent)
            // True means only that the start request was sent, not that the tunnel is up.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service", e)
            result.error("START_FAILED", e.message, null)
        }
    }

    /**
     * True means only that the STOP_VPN intent was delivered. Failures from startService become a
     * STOP_FAILED error.
     */
    private fun disconnect(result: MethodChannel.Result) {
        try {
            val intent =
                    Intent(activity, GalveFenService::class.java).apply { action = "STOP_VPN" }
            activity.startService(intent)
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop VPN", e)
            result.error("STOP_FAILED", e.message, null)
        }
    }

    /**
     * The parameter shadows the field, hence this.pendingResult. No config is stored here, so the
     * later reply is just the consent boolean.
     */
    private fun prepareVpn(pendingResult: MethodChannel.Result) {
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            this.pendingResult = pendingResult
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            // Already prepared
            pendingResult.success(true)
        }
    }

    private fun getAndroidId(result: MethodChannel.Result) {
        try {
            val androidId = android.provider.Settings.Secure.getString(
                activity.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            // A null ANDROID_ID is sent as an empty string, so Dart always gets a String on
            // success.
            result.success(androidId ?: "")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read ANDROID_ID", e)
            result.error("ANDROID_ID_FAILED", e.message, null)
        }
    }

    private fun getErrorLogs(result: MethodChannel.Result) {
        // The value from Naza.drainErrorLogs goes to Dart unchanged.
        val logs = Naza.drainErrorLogs()
        result.success(logs)
    }

    private fun networkProxyStatus(result: MethodChannel.Result) {
        val connectivityManager =
                activity.getSystemService(android.net.ConnectivityManager::class.java)

        // VPN detection: check if any network has TRANSPORT_VPN
        var vpn = false
        // The scan stops at the first network that reports TRANSPORT_VPN. Networks whose
        // capabilities are null are skipped.
        for (network in connectivityManager.allNetworks) {
            val caps = connectivityManager.getNetworkCapabilities(network)
            if (caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true) {
                vpn = true
                break
            }
        }

        // Proxy detection
        val defaultProxy = connectivityManager.defaultProxy
        // Either source is enough. Example: no default proxy but the http.proxyHost system
        // property set to a host gives proxy=true.
        val proxy =
                defaultProxy?.host?.isNotEmpty() == true ||
                        !System.getProperty("http.proxyHost").isNullOrEmpty()

        result.success(mapOf("vpn" to vpn, "proxy" to proxy))
    }

    /**
     * Returns true when the code matches, so the caller knows the result was consumed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode == VPN_REQUEST_CODE) {
            // Both fields are copied and cleared before anything else, so a later result cannot
            // reply to the same Result twice.
            val pendingResult = this.pendingResult
            val pendingConfig = this.pendingConfigJson
            this.pendingResult = null
            this.pendingConfigJson = null

            // A connect denied by the user has a config but not RESULT_OK, so it falls through to
            // the else branch and replies false.
            if (resultCode == Activity.RESULT_OK && pendingConfig != null) {
                // Permission granted, start VPN
                try {
                    val serviceIntent =
                            Intent(activity, GalveFenService::class.java).apply {
                                action = "START_VPN"
                                putExtra("configJson", pendingConfig)
                            }
                    ContextCompat.startForegroundService(activity, serviceIntent)
                    // The safe call skips the reply when no Result was parked, for example after a
                    // second delivery of the same request code.
                    pendingResult?.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start VPN after permission grant", e)
                    pendingResult?.error("START_FAILED", e.message, null)
                }
            } else {
                // prepareVpn stores no config: its reply is the consent itself.
                pendingResult?.success(resultCode == Activity.RESULT_OK)
            }
            return true
        }
        return false
    }

    // ── EventChannel.StreamHandler ──

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The current status is sent at once, so a new listener does not wait for the next change.
        eventSink = events
        // Push current status immediately
        events?.success(VpnStatusManager.INSTANCE.getStatusMap())
    }

    override fun onCancel(arguments: Any?) {
        // Clearing the sink drops status pushes until Dart listens again.
        eventSink = null
    }
}
