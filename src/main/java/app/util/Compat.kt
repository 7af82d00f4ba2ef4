/*
 * Shared static helpers: bounds checks that build formatted messages, scroll-extent math for a
 * layout manager, copying a raw resource or stream into a temp font file, memory-mapping a content
 * URI, a reflective trace-enabled check, tooltip setup below API 26, and a credential request
 * bundle. The abstract members carry no implementation here. The companion's mutable fields hold
 * the reflected trace tag and method, filled on the first pre-Q isTraceEnabled call and reused
 * afterwards. Font copying expects createTempFontFile to supply the target, then
 * copyResourceToFile or copyStreamToFile to fill it.
 */
package app.util

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.StrictMode
import android.os.Trace
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import cache.Cache
import cache.Entry
import cache.Key
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.reflect.KClass
import recycler.LayoutManager
import recycler.LayoutParams
import recycler.State
import view.orientation.OrientationHelper
import com.google.common.base.Strings
import tooltip.TooltipHandler
import trace.Api29Impl

abstract class Compat {
    abstract fun acceptKey(cache: Cache, key: Key): Boolean
    abstract fun insertEntry(cache: Cache, key: Any?, value: Any?): Boolean
    abstract fun replaceEntry(cache: Cache, old: Entry, new: Entry): Boolean
    abstract fun createFactory(): Any?
    abstract fun moveEntry(from: Entry, to: Entry)
    abstract fun bindThread(entry: Entry, thread: Thread)
    abstract fun copyWithName(name: String, transform: (Any?) -> Any?): Compat

    companion object {
        @JvmField
        var traceTagApp: Long = 0
        @JvmField
        var isTagEnabledMethod: Method? = null
        @JvmField
        var asyncTraceMethod: Method? = null
        @JvmField
        var syncTraceMethod: Method? = null

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun closeAndSuppress(closeable: Closeable?, throwable: Throwable?) {
            if (closeable == null) {
                return
            }
            if (throwable == null) {
                closeable.close()
                return
            }
            try {
                closeable.close()
            } catch (t: Throwable) {
                throwable.addSuppressed(t)
            }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                message = Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = Strings.lenientFormat("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun badPositionIndex(index: Int, size: Int, desc: String?): String {
            if (index < 0) {
                return Strings.lenientFormat(
                    "%s (%s) must not be negative",
                    desc,
                    index
                )
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return Strings.lenientFormat(
                "%s (%s) must not be greater than size (%s)",
                desc,
                index,
                size
            )
        }

        @JvmStatic
        fun computeScrollOffset(
            state: State,
            orientationHelper: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: LayoutManager,
            smoothScrollbarEnabled: Boolean
        ): Int {
            // Yields 0 when there are no children, no items, or either edge child is null.
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    startChild.layoutParams as LayoutParams
                    throw NullPointerException()
                }
                // Takes the pixel span from the start child's decorated start to the end child's
                // decorated end, then caps it at the helper's total space. Example: start 20, end
                // 500 and total space 400 give min(400, 480) = 400.
                val extent = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)
                return Math.min(orientationHelper.getTotalSpace(), extent)
            }
            return 0
        }

        @JvmStatic
        fun computeScrollOffsetEnd(
            state: State,
            orientationHelper: OrientationHelper,
            startChild: View?,
            endChild: View?,
            layoutManager: LayoutManager,
            smoothScrollbarEnabled: Boolean
        ): Int {
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (smoothScrollbarEnabled) {
                    orientationHelper.getDecoratedEnd(endChild)
                    orientationHelper.getDecoratedStart(startChild)
                    startChild.layoutParams as LayoutParams
                    throw NullPointerException()
                }
                // When smooth scrollbars are off, the item count itself is the returned extent.
                return state.getItemCount()
            }
            return 0
        }

        @JvmStatic
        fun checkRangeBounds(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                val badIndex: String
                if (start < 0 || start > size) {
                    badIndex = badPositionIndex(start, size, "start index")
                } else if (end < 0 || end > size) {
                    badIndex = badPositionIndex(end, size, "end index")
                } else {
                    badIndex =
                        Strings.lenientFormat(
                            "end index (%s) must not be less than start index (%s)",
                            end,
                            start
                        )
                }
                throw IndexOutOfBoundsException(badIndex)
            }
        }

        @JvmStatic
        fun valueMessage(value: Any, prefix: String?): String {
            // A null prefix is rendered as the text "null", e.g. "null value: 7".
            return "$prefix value: $value"
        }

        @JvmStatic
        fun doesReturn(method: Method, clazz: KClass<*>): Boolean {
            // Exact class equality: a method declared to return a subtype or supertype of clazz
            // does not match.
            return method.returnType.equals(clazz.java)
        }

        // Returns the attribute itself if the theme resolves it to a resource, otherwise the fallback.
        @JvmStatic
        fun resolveThemeAttr(context: Context, attr: Int, fallbackAttr: Int): Int {
            val outValue = TypedValue()
            context.theme.resolveAttribute(attr, outValue, true)
            // The result depends only on resourceId. The Boolean returned by resolveAttribute is
            // not consulted.
            if (outValue.resourceId != 0) {
                return attr
            }
            return fallbackAttr
        }

        @JvmStatic
        fun mapUriToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver = context.contentResolver
            return try {
                val descriptor = contentResolver.openFileDescriptor(uri, "r", null) ?: return null
                descriptor.use {
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel: FileChannel = stream.channel
                        val size = channel.size()
                        channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                null
            }
        }

        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            val cacheDir: File? = context.cacheDir
            if (cacheDir == null) {
                return null
            }
            val prefix: String = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
            for (i in 0 until 100) {
                val file = File(cacheDir, prefix + i)
                try {
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (unused: IOException) {
                }
            }
            return null
        }

        @JvmStatic
        fun copyResourceToFile(file: File, res: Resources, id: Int): Boolean {
            var stream: InputStream? = null
            try {
                stream = res.openRawResource(id)
                return copyStreamToFile(file, stream)
            } finally {
                closeQuietly(stream)
            }
        }

        @JvmStatic
        fun copyStreamToFile(file: File, input: InputStream): Boolean {
            // allowThreadDiskWrites returns the previous policy, which is restored in finally so
            // the relaxation covers only this copy.
            val mode: StrictMode.ThreadPolicy = StrictMode.allowThreadDiskWrites()
            var outputStream: FileOutputStream? = null
            try {
                // Append is false, so any existing contents are truncated.
                outputStream = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val readLen: Int = input.read(buffer)
                    if (readLen == -1) {
                        break
                    }
                    // Only readLen bytes are written, so a short final chunk is not padded with
                    // stale buffer data.
                    outputStream.write(buffer, 0, readLen)
                }
                return true
            } catch (e: IOException) {
                Log.e(
                    "TypefaceCompatUtil",
                    "Error copying resource contents to temp file: " + e.message
                )
                return false
            } finally {
                closeQuietly(outputStream)
                StrictMode.setThreadPolicy(mode)
            }
        }

        @JvmStatic
        val isTraceEnabled: Boolean
            get() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return Api29Impl.isEnabled()
                }
                return try {
                    if (isTagEnabledMethod == null) {
                        traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                        isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                    }
                    isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
                } catch (e: Exception) {
                    handleReflectiveException("isTagEnabled", e)
                    false
                }
            }

        @JvmStatic
        fun handleReflectiveException(methodName: String?, exception: Exception) {
            if (exception is InvocationTargetException) {
                val cause: Throwable? = exception.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            Log.v(
                "Trace",
                "Unable to call $methodName via reflection",
                exception
            )
        }

        @JvmStatic
        fun setTooltipText(
            tooltipText: CharSequence?,
            view: View
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.tooltipText = tooltipText
                return
            }
            val pendingHandler: TooltipHandler? = TooltipHandler.pendingHandler
            if (pendingHandler != null && pendingHandler.anchor === view) {
                TooltipHandler.setPendingHandler(null)
            }
            if (TextUtils.isEmpty(tooltipText)) {
                val activeHandler: TooltipHandler? = TooltipHandler.activeHandler
                if (activeHandler != null && activeHandler.anchor === view) {
                    activeHandler.hide()
                }
                view.setOnLongClickListener(null)
                view.isLongClickable = false
                view.setOnHoverListener(null)
                return
            }
            TooltipHandler(tooltipText, view)
        }

        @JvmStatic
        fun limitLength(s: String): String {
            // Keeps at most the first 127 chars; a 200-char string comes back as its first 127.
            if (s.length <= 127) {
                return s
            }
            return s.substring(0, 127)
        }

        @JvmStatic
        fun guardReflection(what: String?, action: () -> Boolean): Boolean {
            try {
                val result: Boolean = action.invoke()
                if (!result && what != null) {
                    Log.e("ReflectionGuard", what)
                }
                return result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (what ?: ""))
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (what ?: ""))
            }
            return false
        }

        @JvmStatic
        fun createSignInBundle(
            serverClientId: String,
            hostedDomainFilter: String?,
            signInNonce: String?
        ): Bundle {
            // Null nonce or hosted-domain values are stored as null entries. Auto-select is always
            // true and the token subtype is fixed.
            val bundle = Bundle()
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID",
                serverClientId
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE",
                signInNonce
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER",
                hostedDomainFilter
            )
            bundle.putBoolean(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED",
                true
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE",
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
            )
            return bundle
        }
    }
}
