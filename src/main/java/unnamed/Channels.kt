package unnamed

import android.app.Activity
import android.os.Bundle
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity
import java.net.URI

/** A call from the UI side: the method's name and its arguments (a map, as the Flutter side sends them). */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** The answer to a [MethodCall]: given once. */
interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

/** What the UI side listens with on an event stream. */
fun interface LinkBridge {
    fun send(payload: Any?)
}

/**
 * The Activity base of MainActivity. It stands where the Flutter host's activity would: the
 * channels and event streams that configureFlutterEngine registers are kept here by name, and the
 * UI side finds them here.
 */
abstract class BaseActivity : Activity() {
    @JvmField
    val channels = LinkedHashMap<String, MethodCallHandler>()

    /** Stream name to its listener: called with the UI's bridge on listen, and with null on cancel. */
    @JvmField
    val streams = LinkedHashMap<String, (LinkBridge?) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine()
    }

    abstract fun configureFlutterEngine()
}

/** What handleIntent makes of an intent. */
sealed interface LinkResult

enum class LinkKind : LinkResult { HOME, IGNORED }

class LinkUrl(val url: String, val needsPrefix: Boolean) : LinkResult

/** kind 0 sends [payload] to the link stream, kind 1 to the state stream. */
class LinkRunnable(val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        (if (kind == 0) MainActivity.linkBridge else MainActivity.stateBridge)?.send(payload)
    }
}

/** Opens home on the given bridge. */
class ReadyRunnable(val bridge: LinkBridge, val kind: Int) : Runnable {
    override fun run() = bridge.send("home")
}

class RetryRunnable(val kind: Int, val activity: MainActivity) : Runnable {
    override fun run() = activity.dispatchPending()
}

object ClipLinkParser {
    private val URL = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

    /** The first link in [text] whose host is the game's, without trailing punctuation. */
    fun extractLink(text: String): String? = URL.findAll(text)
        .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')') }
        .firstOrNull { link -> isTrustedHost(runCatching { URI(link).host }.getOrNull()) }

    fun isTrustedHost(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        return h == "telravia.com" || h.endsWith(".telravia.com")
    }
}
