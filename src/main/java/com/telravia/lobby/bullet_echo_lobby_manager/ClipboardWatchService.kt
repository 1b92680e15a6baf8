package com.telravia.lobby.bullet_echo_lobby_manager

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Process
import unnamed.ForegroundCompat
import unnamed.LobbyNotifications
import unnamed.NotificationHelper

/** Watches the clipboard while it runs and hands the room codes it finds to the room panel. */
class ClipboardWatchService : Service(), ClipboardManager.OnPrimaryClipChangedListener {
    private var clipboard: ClipboardManager? = null
    private var ultimoClip: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        clipboard = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).also {
            it.addPrimaryClipChangedListener(this)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationHelper.createCaptureChannel(getString(R.string.channel_capture_name)))
        }
        val notif = LobbyNotifications.construirNotificacion(this, CHANNEL_ID, true, true, TelraViaVpnService.isRunning)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ForegroundCompat.iniciar(this, notif) else startForeground(NOTIF_ID, notif)
        return START_STICKY
    }

    override fun onDestroy() {
        clipboard?.removePrimaryClipChangedListener(this)
        running = false
        super.onDestroy()
    }

    override fun onPrimaryClipChanged() {
        val clip = clipboard?.primaryClip?.takeIf { it.itemCount > 0 } ?: return
        val texto = clip.getItemAt(0).coerceToText(this)?.toString() ?: return
        // Un mismo clip avisado dos veces se entrega una sola vez.
        if (texto == ultimoClip) return
        ultimoClip = texto
        val codigo = codeParser.extractCode(texto) ?: return
        RoomPanelService.instance?.recibirCodigo(codigo)
    }

    /** Room codes: a word of 5 to 10 capitals and digits with at least one digit. */
    object RoomCodeParser {
        private val CODE = Regex("(?<![A-Za-z0-9])(?=[A-Z]*[0-9])[A-Z0-9]{5,10}(?![A-Za-z0-9])")

        fun extractCode(text: String): String? = CODE.find(text)?.value
    }

    companion object {
        const val CHANNEL_ID = "lobby_capture_fgs"
        const val NOTIF_ID = 7402

        @JvmField
        @Volatile
        var running = false

        @JvmField
        val codeParser = RoomCodeParser

        /** Starts the watch. */
        fun start(context: Context) {
            val intent = Intent(context, ClipboardWatchService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        /** Whether the user gave this app usage access. */
        @Suppress("DEPRECATION")
        fun hasAccess(context: Context): Boolean {
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
            // unsafeCheckOpNoThrow only exists from API 29; this call answers the same on every level.
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        }
    }
}
