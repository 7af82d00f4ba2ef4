/*
 * Robolectric tests that call the Compat helpers and their neighbours directly and check results
 * against worked values. They cover index and range messages, scroll extents for two laid-out
 * children, temp files and stream copies, tooltips, theme attributes, reflection guarding and its
 * log, a sign-in bundle, service binding through ConnectionTracker, and ExtrasCopy's copy
 * constructor. Each test builds its own views, files or tracker from the application context.
 */
package app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.IBinder
import android.os.StrictMode
import android.os.Trace
import android.view.View
import android.view.ViewGroup
import app.connection.ConnectionTracker
import binding.ServiceConnectionHandler
import cc.galvefen.free.jp.galvefen.R
import cc.galvefen.free.jp.galvefen.vpn.GalveFenService
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import platform.compat.StrictModeCompat
import recycler.LayoutManager
import recycler.LayoutParams
import recycler.State
import view.orientation.ExtrasCopy
import view.orientation.OrientationHelper

@RunWith(RobolectricTestRunner::class)
class CompatTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The block must throw a RuntimeException or a subclass of it; the helper returns that
     * exception's message for comparison.
     */
    private fun message(block: () -> Unit) = assertThrows(RuntimeException::class.java, block).message

    @Test
    fun indexAndRangeMessages() {
        // Index 2 is valid for size 3 and must not throw.
        Compat.checkElementIndex(2, 3)
        assertEquals("index (3) must be less than size (3)", message { Compat.checkElementIndex(3, 3) })
        assertEquals("index (-1) must not be negative", message { Compat.checkElementIndex(-1, 3) })
        // A negative size is reported even though index 0 would be in range.
        assertEquals("negative size: -1", message { Compat.checkElementIndex(0, -1) })
        // badPositionIndex returns the message instead of throwing it.
        assertEquals("pos (4) must not be greater than size (3)", Compat.badPositionIndex(4, 3, "pos"))
        // An end equal to the size is allowed.
        Compat.checkRangeBounds(1, 3, 3)
        assertEquals("start index (-1) must not be negative", message { Compat.checkRangeBounds(-1, 2, 5) })
        assertEquals("end index (6) must not be greater than size (5)", message { Compat.checkRangeBounds(1, 6, 5) })
        assertEquals("end index (1) must not be less than start index (3)", message { Compat.checkRangeBounds(3, 1, 5) })
        assertEquals("the value: 7", Compat.valueMessage(7, "the"))
        // Input of 200 characters comes back cut to 127.
        assertEquals("a".repeat(127), Compat.limitLength("a".repeat(200)))
    }

    @Test
    fun scrollExtentsFollowTheLaidOutChildren() {
        // onLayout is empty, so children sit only where the test's layout calls put them.
        val group = object : ViewGroup(context) { override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {} }
        group.setPadding(10, 20, 30, 40)
        val first = View(context)
        val last = View(context)
        group.addView(first, LayoutParams(100, 50).apply { leftMargin = 5; topMargin = 6 })
        group.addView(last, LayoutParams(100, 50).apply { rightMargin = 7; bottomMargin = 8 })
        group.layout(0, 0, 200, 300)
        first.layout(10, 20, 110, 70)
        last.layout(60, 200, 160, 250)
        val manager = LayoutManager(group)

        val horizontal = OrientationHelper.create(manager, 0)
        // Horizontal space is the width less the left and right padding: 200 - 10 - 30 = 160.
        assertEquals(160, horizontal.totalSpace)
        assertEquals(160, Compat.computeScrollOffset(State(4), horizontal, first, last, manager, true))
        val vertical = OrientationHelper.create(manager, 1)
        // Vertical space is the height less the top and bottom padding: 300 - 20 - 40 = 240.
        assertEquals(240, vertical.totalSpace)
        assertEquals(240, Compat.computeScrollOffset(State(4), vertical, first, last, manager, true))
        group.layout(0, 0, 200, 1000)
        // After the group grows to 1000, the vertical result moves from 240 to 244.
        assertEquals(244, Compat.computeScrollOffset(State(4), vertical, first, last, manager, true))
        // An item count of 0 gives an offset of 0.
        assertEquals(0, Compat.computeScrollOffset(State(0), vertical, first, last, manager, true))
        assertEquals(4, Compat.computeScrollOffsetEnd(State(4), vertical, first, last, manager, false))
        // Without a last child, the end offset is 0.
        assertEquals(0, Compat.computeScrollOffsetEnd(State(4), vertical, first, null, manager, false))
        // Only 0 (horizontal) and 1 (vertical) are used here; 2 is rejected.
        assertThrows(IllegalArgumentException::class.java) { OrientationHelper.create(manager, 2) }
    }

    @Test
    fun filesStreamsAndUris() {
        val file = Compat.createTempFontFile(context)!!
        assertTrue(file.name.startsWith(".font") && file.parentFile == context.cacheDir)
        // Each call gives a new file in the cache directory.
        assertTrue(Compat.createTempFontFile(context) != file)
        file.writeText("old and longer")
        // The old text is longer, so reading back exactly "new" shows the file was truncated, not
        // overwritten in place.
        assertTrue(Compat.copyStreamToFile(file, ByteArrayInputStream("new".toByteArray())))
        assertEquals("new", file.readText())
        val failing = object : InputStream() { override fun read() = throw IOException("gone") }
        // An IOException from the stream turns into false instead of being thrown.
        assertFalse(Compat.copyStreamToFile(file, failing))
        assertTrue(Compat.copyResourceToFile(file, context.resources, R.mipmap.ic_launcher))
        // The first four bytes must match these, so the resource's own bytes replaced the earlier
        // text.
        assertTrue(file.readBytes().copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))

        val buffer = Compat.mapUriToBuffer(context, Uri.fromFile(File(context.cacheDir, "mapped").apply { writeText("mapped") }))!!
        assertEquals("mapped", StandardCharsets.UTF_8.decode(buffer).toString())
        // A file that does not exist gives null rather than an exception.
        assertNull(Compat.mapUriToBuffer(context, Uri.fromFile(File(context.cacheDir, "missing"))))
    }

    @Test
    fun viewsThemesTraceAndReflection() {
        val view = View(context)
        Compat.setTooltipText("hint", view)
        assertEquals("hint", view.tooltipText)
        // Null clears the tooltip.
        Compat.setTooltipText(null, view)
        assertNull(view.tooltipText)
        assertEquals(Trace.isEnabled(), Compat.isTraceEnabled)

        context.setTheme(android.R.style.Theme_Black)
        assertEquals(android.R.attr.textColorPrimary, Compat.resolveThemeAttr(context, android.R.attr.textColorPrimary, 42))
        // An attribute that does not resolve falls back to the default of 42.
        assertEquals(42, Compat.resolveThemeAttr(context, android.R.attr.actionBarTabStyle + 100000, 42))
        // String.length returns int, which matches Int::class but not Long::class.
        assertTrue(Compat.doesReturn(String::class.java.getMethod("length"), Int::class))
        assertFalse(Compat.doesReturn(String::class.java.getMethod("length"), Long::class))

        assertTrue(Compat.guardReflection("unused") { true })
        assertFalse(Compat.guardReflection("falsy") { false })
        assertFalse(Compat.guardReflection("cls") { throw ClassNotFoundException() })
        assertFalse(Compat.guardReflection("mth") { throw NoSuchMethodException() })
        // The block that returned true logs nothing. A false result logs just the name, and the
        // two caught exceptions log their kind before the name.
        assertEquals(listOf("falsy", "ClassNotFound: cls", "NoSuchMethod: mth"), ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg })
        // Exceptions other than those two pass through the guard.
        assertThrows(IllegalStateException::class.java) { Compat.guardReflection(null) { throw IllegalStateException() } }

        // A null hosted-domain filter still stores its key, and auto-select comes out true.
        val bundle = Compat.createSignInBundle("client", null, "nonce")
        assertEquals("client", bundle.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"))
        assertEquals("nonce", bundle.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE"))
        assertTrue(bundle.containsKey("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER"))
        assertTrue(bundle.getBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED"))
        val builder = StrictMode.VmPolicy.Builder()
        // The same builder is returned, so calls can be chained.
        assertTrue(StrictModeCompat.allowUnsafeIntentLaunch(builder) === builder)
    }

    @Test
    fun connectionTrackerBindsAndUnbinds() {
        val connection = object : ServiceConnectionHandler {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val tracker = ConnectionTracker()
        val own = Intent(context, GalveFenService::class.java)
        assertTrue(tracker.bindTracked(context, "own", own, connection, null))
        assertTrue(tracker.bindTracked(context, "own", own, connection, Runnable::run))
        // Binding twice with the same connection, with and without an executor, records it twice.
        assertEquals(listOf<ServiceConnection>(connection, connection), shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections)

        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.stopped"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.stopped"; flags = ApplicationInfo.FLAG_STOPPED }
        })
        val stopped = Intent().setComponent(ComponentName("com.example.stopped", "com.example.stopped.Service"))
        // Binding to a package marked as stopped returns false.
        assertFalse(tracker.bindTracked(context, "stopped", stopped, connection, null))

        // Unbinding now throws IllegalArgumentException underneath; two unbinds end the test
        // without it escaping.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true)
        tracker.unbind(context, connection)
        tracker.unbind(context, connection)
    }

    @Test
    fun extrasCopyIsIndependent() {
        val initial = ExtrasCopy(0)
        @Suppress("UNCHECKED_CAST") (initial.data as MutableMap<Any, Any>)["k"] = "v"
        // The copy takes the map's entries at this point; later changes to initial do not reach
        // it.
        val copy = ExtrasCopy(initial)
        assertEquals(mapOf("k" to "v"), copy.data)
        @Suppress("UNCHECKED_CAST") (initial.data as MutableMap<Any, Any>)["k2"] = "v2"
        assertEquals(mapOf("k" to "v"), copy.data)
        // ExtrasCopy(1) starts from an empty map.
        assertEquals(emptyMap<Any, Any>(), ExtrasCopy(1).data)
    }
}
