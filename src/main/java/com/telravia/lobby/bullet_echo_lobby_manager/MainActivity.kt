/*
 * Registers the app's notification channels, turns incoming share and view intents into messages
 * for Flutter event streams, and starts the VPN tunnel service once permission is granted.
 * handleIntent sorts an intent into a link payload, a plain home opening, or nothing. Link
 * payloads go to the links stream through the main-thread handler or wait in pendingLink, and home
 * openings wait in homePending. The stream callbacks set up in configureFlutterEngine store each
 * bridge, and the home and state callbacks flush a waiting value when a listener attaches.
 * dispatchPending retries the link delivery until the links listener exists, and all of this
 * shared state lives in companion fields.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.net.URI
import unnamed.BaseActivity
import unnamed.ClipLinkParser
import unnamed.LinkBridge
import unnamed.LinkKind
import unnamed.LinkResult
import unnamed.LinkRunnable
import unnamed.LinkUrl
import unnamed.MainChannelHandler
import unnamed.MethodResult
import unnamed.NotificationHelper
import unnamed.ReadyRunnable
import unnamed.RetryRunnable

class MainActivity : BaseActivity() {

    @JvmField
    var permissionCallback: MethodResult? = null

    @JvmField
    var activeBridge: LinkBridge? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN permission request is handled here; other request codes pass through
        // untouched.
        if (requestCode == VPN_REQ) {
            val granted = resultCode == RESULT_OK
            if (granted) {
                // Permiso VPN concedido: se arranca el servicio del tunel.
                startVpnService()
            }
            // The waiting caller gets the result whether it is true or false, and the callback is
            // then cleared so a later result cannot answer it a second time.
            permissionCallback?.success(granted)
            permissionCallback = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Notification channels exist only from API 26, so on older devices this whole block is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val novedades = NotificationHelper.createNovedadesChannel(getString(R.string.channel_novedades_name))
            novedades.description = getString(R.string.channel_novedades_description)
            nm.createNotificationChannel(novedades)
            val streaming = NotificationHelper.createStreamingChannel(getString(R.string.channel_streaming_name))
            streaming.description = getString(R.string.channel_streaming_description)
            nm.createNotificationChannel(streaming)
            val guides = NotificationHelper.createGuidesChannel(getString(R.string.channel_guides_name))
            guides.description = getString(R.string.channel_guides_description)
            nm.createNotificationChannel(guides)
            val mentions = NotificationHelper.createMentionsChannel(getString(R.string.channel_mentions_name))
            mentions.description = getString(R.string.channel_mentions_description)
            nm.createNotificationChannel(mentions)
            // Unlike the four channels above, the update channel is registered without a
            // description.
            nm.createNotificationChannel(NotificationHelper.createUpdateChannel(getString(R.string.channel_update_name)))
            NotificationHelper.deleteRoomPanelChannel(nm)
        }
        // A non-null bundle means the activity was recreated, and its intent was already handled
        // by the first onCreate.
        val restored = savedInstanceState != null
        // Un lanzamiento desde el historial no vuelve a procesar el intent original.
        val fromHistory = ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        if (!restored && !fromHistory) handleIntent(intent)
        // This runs even when the intent was skipped, so a link stored earlier still gets
        // delivered.
        dispatchPending()
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent comes first so that later reads of intent see this newest intent rather than
        // the one that launched the activity.
        setIntent(intent)
        super.onNewIntent(intent)
        handleIntent(intent)
        // A payload stored because no listener is attached needs the retry too, as in onCreate.
        dispatchPending()
    }

    /** The registration the Flutter host would ask for: the app's channels and its event streams. */
    override fun configureFlutterEngine() {
        // Each handler gets its position in CHANNELS; for example, "com.telravia.lobby/vpn" gets
        // index 6.
        CHANNELS.forEachIndexed { index, name -> channels[name] = MainChannelHandler(this, index) }
        // This callback only stores the bridge; a waiting pendingLink is sent by dispatchPending,
        // not here.
        streams[STREAM_LINKS] = { linkBridge = it }
        streams[STREAM_HOME] = { bridge ->
            homeBridge = bridge
            if (bridge != null && homePending) {
                // The flag is cleared before posting, so a second attach does not replay the same
                // home opening.
                homePending = false
                mainHandler.post(ReadyRunnable(bridge, 0))
            }
        }
        streams[STREAM_STATE] = { bridge ->
            stateBridge = bridge
            val estado = pendingState
            if (bridge != null && estado != null) {
                // The state is handed over with tag 1, the same as in publicar, and is cleared so
                // it is delivered once.
                pendingState = null
                mainHandler.post(LinkRunnable(estado, 1))
            }
        }
    }

    fun dispatchPending() {
        val pending = pendingLink ?: return
        if (linkBridge != null) {
            pendingLink = null
            mainHandler.post(LinkRunnable(pending, 0))
        } else {
            // While no links listener exists, the payload stays in pendingLink and a RetryRunnable
            // is scheduled 150 ms later.
            mainHandler.postDelayed(RetryRunnable(7, this), 150L)
        }
    }

    fun startVpnService() {
        // The tunnel runs in the foreground only when the clipboard service is not running, and
        // the intent extra carries that choice.
        val foregroundRequest = !ClipboardWatchService.running
        val tunnelIntent = Intent(this, TelraViaVpnService::class.java)
            .putExtra("foreground", foregroundRequest)
        // Sin el servicio del portapapeles activo, el tunel arranca en primer plano.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foregroundRequest) {
            NotificationHelper.startForegroundService(this, tunnelIntent)
        } else {
            // Below API 26, or when the clipboard service is running, a plain startService is
            // used.
            startService(tunnelIntent)
        }
    }

    companion object {
        /**
         * This must match the check in onActivityResult.
         */
        const val VPN_REQ = 48641

        /** Channel names, in the order of MainChannelHandler's index. */
        @JvmField
        val CHANNELS = listOf("game", "notifications", "updates", "room_panel", "haptics", "overlay", "vpn")
            .map { "com.telravia.lobby/$it" }
        const val STREAM_LINKS = "com.telravia.lobby/links"
        const val STREAM_HOME = "com.telravia.lobby/home"
        const val STREAM_STATE = "com.telravia.lobby/vpn_state"

        /**
         * This is null until the links stream attaches, and it becomes null again when the stream
         * passes null.
         */
        @JvmField
        var linkBridge: LinkBridge? = null

        @JvmField
        var homeBridge: LinkBridge? = null

        @JvmField
        var homePending: Boolean = false

        @JvmField
        var stateBridge: LinkBridge? = null

        @JvmField
        var tertiaryBridge: LinkBridge? = null

        /**
         * Only the latest state is kept, because each publicar without a listener overwrites the
         * previous one.
         */
        @JvmField
        var pendingState: String? = null

        /**
         * Bound to the main looper, so every posted runnable runs on the UI thread.
         */
        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Holds a single payload, so a second undelivered link replaces the first.
         */
        @JvmField
        var pendingLink: String? = null

        /** The VPN state to the UI; the last value waits in pendingState until a listener comes. */
        @JvmStatic
        fun publicar(estado: String) {
            if (stateBridge != null) mainHandler.post(LinkRunnable(estado, 1)) else pendingState = estado
        }

        @JvmStatic
        fun handleIntent(intent: Intent?) {
            // Clasifica el intent: enlace a entregar, apertura simple o ignorado.
            val skipScheme = intent?.action == Intent.ACTION_VIEW &&
                intent?.dataString?.trimStart()?.startsWith("com.telravia.echoroom:", ignoreCase = true) == true
            // The echoroom scheme check trims leading whitespace and ignores case, so "
            // COM.TELRAVIA.ECHOROOM:x" is also ignored before any parsing.
            val action: LinkResult = if (skipScheme) {
                LinkKind.IGNORED
            } else {
                when {
                    // Shared text counts only when the type is exactly "text/plain"; otherwise
                    // this gives null and the intent ends as IGNORED.
                    intent?.action == Intent.ACTION_SEND -> intent?.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf {
                        intent?.type == "text/plain"
                    }

                    intent?.action == Intent.ACTION_VIEW -> intent?.dataString

                    else -> null
                }?.trim()?.takeIf(String::isNotEmpty)?.let { raw ->
                    ClipLinkParser.extractLink(raw)?.let { LinkUrl(it, true) }
                        ?: ClipboardWatchService.codeParser.extractCode(raw)?.let { LinkUrl(it, false) }
                        ?: if (intent?.action == Intent.ACTION_VIEW) {
                            // The fallbacks are tried in order: the link parser, then the code
                            // parser, then, for VIEW only, a host check; unmatched shared text
                            // becomes HOME, and a URI that fails to parse becomes IGNORED.
                            val isLink = runCatching { URI(raw) }
                                .getOrNull()
                                ?.let { ClipLinkParser.isTrustedHost(it.host) } == true
                            if (isLink) LinkKind.HOME else LinkKind.IGNORED
                        } else LinkKind.HOME
                } ?: LinkKind.IGNORED
            }
            when (action) {
                LinkKind.HOME -> {
                    val bridge = homeBridge
                    if (bridge != null) mainHandler.post(ReadyRunnable(bridge, 0))
                    else homePending = true
                }
                LinkKind.IGNORED -> Unit
                is LinkUrl -> {
                    // Parser links are prefixed while codes are sent as they are; for example, url
                    // "abc" with needsPrefix gives "link:abc".
                    val payload = if (action.needsPrefix) "link:${action.url}" else action.url
                    if (linkBridge != null) {
                        mainHandler.post(LinkRunnable(payload, 0))
                    } else {
                        pendingLink = payload
                    }
                }
            }
        }
    }
}
