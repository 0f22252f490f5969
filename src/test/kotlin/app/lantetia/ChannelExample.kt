package app.lantetia

import android.os.Build
import android.util.Base64
import invocation.MethodCall
import keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the channel's caller: each line of the file named by -Dcalls is "<method> <JSON arguments>",
 * and each prints "<method> -> <result>". -Dapi=N plays a device on that API level.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        Security.addProvider(AndroidKeyStoreProvider())
        System.getProperty("api")?.let {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", it.toInt())
        }
        File(checkNotNull(System.getProperty("calls"))).readLines().filter { it.isNotBlank() }.forEach { line ->
            val (method, json) = line.trim().split(" ", limit = 2)
            val answer = try {
                var shown = ""
                NativeLanteTia.onMethodCall(MethodCall(method, toMap(JSONObject(json)))) { shown = show(it) }
                shown
            } catch (exception: Exception) {
                "error ${exception.javaClass.simpleName}"
            }
            println("$method -> $answer")
        }
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key ->
            json.get(key).let { if (it is JSONObject) toMap(it) else it }
        }

    // Byte arrays as unpadded base64url, read before the code wipes them.
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }
}
