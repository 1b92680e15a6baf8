package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import com.telravia.lobby.bullet_echo_lobby_manager.ClipboardWatchService
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity
import com.telravia.lobby.bullet_echo_lobby_manager.R
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService

enum class LobbyState { SIN_DATO, LOBBY, PARTIDA }

typealias GamePhase = LobbyState

fun interface ClockFunction {
    operator fun invoke(): Long
}

/** The health check's window: baseline, counters at the last check and whether a long session was seen. */
class HealthGuard(val clock: ClockFunction) {
    var armed = false
    var lastCheckMs = 0L
    var lastRead = 0L
    var lastReplies = 0L
    var sawLongSession = false
}

data class SessionKey(val saddr: String, val version: Int, val sport: Int, val daddr: String, val dport: Int)

object LobbyNotifications {
    /** Brings the capture notification, which shows whether the VPN runs, up to date. */
    fun actualizarCaptura(context: Context) {
        if (!ClipboardWatchService.running) return
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
            ClipboardWatchService.NOTIF_ID,
            construirNotificacion(context, ClipboardWatchService.CHANNEL_ID, true, true, TelraViaVpnService.isRunning),
        )
    }

    /** The ongoing notification of the capture ([captura]) or of the VPN, telling what runs. */
    fun construirNotificacion(
        context: Context,
        channelId: String,
        captura: Boolean,
        capturaActiva: Boolean,
        vpnActiva: Boolean,
    ): Notification {
        val texto = context.getString(
            when {
                capturaActiva && vpnActiva -> R.string.notif_capture_and_vpn
                capturaActiva -> R.string.notif_capture
                else -> R.string.notif_vpn
            },
        )
        val abrir = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return AppUtils.notificationBuilder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(if (captura) R.string.notif_capture_title else R.string.notif_vpn_title))
            .setContentText(texto)
            .setContentIntent(abrir)
            .setOngoing(true)
            .build()
    }
}

object ForegroundCompat {
    /** From API 34 a foreground service names its type, the one its manifest entry declares. */
    fun iniciar(service: Service, notification: Notification) {
        val id = if (service is TelraViaVpnService) TelraViaVpnService.NOTIF_ID else ClipboardWatchService.NOTIF_ID
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
