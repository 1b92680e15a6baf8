/*
 * Runs a floating overlay window for the room panel and passes clipboard room codes to it.
 * onCreate publishes the service in instance, reads the await-room flag from the Flutter
 * preferences file, and registers two method-channel handlers and a code stream whose listener
 * sets codeBridge. An ACTION_START intent records room_id and adds the window, or shows it again
 * if it already exists. onDestroy removes the window. A code that arrives before the panel is
 * ready, or before the UI listens, is kept in pendingCode.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import unnamed.LinkBridge
import unnamed.MethodCallHandler
import unnamed.PanelDrawListener
import unnamed.RoomPanelChannelHandler

/** The overlay room panel. Its screen is drawn by the Flutter host inside [layout]. */
class RoomPanelService : Service() {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    var roomId = ""

    /**
     * Holds only the latest code; a second code that arrives before the panel is ready replaces
     * the first.
     */
    @JvmField
    var pendingCode = ""

    @JvmField
    var panelReady = false

    @JvmField
    var awaitRoom = false

    /** The panel UI's channels, as MainActivity keeps its own, and its code stream's bridge. */
    @JvmField
    val channels = LinkedHashMap<String, MethodCallHandler>()

    @JvmField
    val streams = LinkedHashMap<String, (LinkBridge?) -> Unit>()

    @JvmField
    var codeBridge: LinkBridge? = null

    var layout: FrameLayout? = null
    private var params: WindowManager.LayoutParams? = null

    fun prefs(): SharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The Flutter preferences plugin stores its keys with a "flutter." prefix in this file, so
        // this reads the UI's setting; an unset key gives false.
        awaitRoom = prefs().getBoolean("flutter.room_panel_await_room", false)
        channels[CHANNEL_PANEL] = RoomPanelChannelHandler(this, 0)
        channels[CHANNEL_GAME] = RoomPanelChannelHandler(this, 1)
        // The listener gets the UI's bridge on listen and null on cancel, so codeBridge is null
        // whenever no one listens.
        streams[STREAM_CODES] = { codeBridge = it }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START) {
            // A missing extra gives an empty room id rather than null.
            roomId = intent.getStringExtra("room_id").orEmpty()
            mostrar()
        }
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun mostrar() {
        // An existing window, including one a minimize set to GONE, is only made visible again, so
        // repeated starts never stack a second overlay.
        layout?.let {
            it.visibility = View.VISIBLE
            return
        }
        val panel = FrameLayout(this)
        // Transparente hasta el primer dibujo, para no mostrar un panel vacío.
        panel.alpha = 0f
        panel.viewTreeObserver.addOnDrawListener(PanelDrawListener(panel, this, Ref.BooleanRef()))
        // Full width and content height. The window starts not focusable, so keys and the back
        // button reach the app beneath until updateKeyboardFocus clears the flag.
        val p = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            // Overlay windows take TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(panel, p)
        // These are set only after addView returns; if addView throws, both stay null and the next
        // start tries again.
        layout = panel
        params = p
    }

    /** The panel takes the keyboard only while a text field of it has focus. */
    fun updateKeyboardFocus(focused: Boolean) {
        // Before the window exists there are no params, and nothing is updated.
        val p = params ?: return
        // focused=true clears FLAG_NOT_FOCUSABLE so the window can take the keyboard; false sets
        // the flag again. The stored params object is changed in place and then reapplied.
        p.flags = if (focused) {
            p.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        } else {
            p.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(layout, p)
    }

    /** A room code from the clipboard: to the panel at once when it is ready, else kept for it. */
    fun recibirCodigo(code: String) {
        val bridge = codeBridge
        // Sent only when both conditions hold; otherwise the code waits in pendingCode.
        if (panelReady && bridge != null) bridge.send(code) else pendingCode = code
    }

    override fun onDestroy() {
        layout?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        layout = null
        // The identity check means an older instance being destroyed cannot clear a newer one that
        // has replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.telravia.lobby.ROOM_PANEL_START"
        const val CHANNEL_PANEL = "com.telravia.lobby/room_panel"
        const val CHANNEL_GAME = "com.telravia.lobby/room_panel_game"
        const val STREAM_CODES = "com.telravia.lobby/room_panel_codes"

        @JvmField
        @Volatile
        var instance: RoomPanelService? = null
    }
}
