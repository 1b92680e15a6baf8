package unnamed

import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.telravia.lobby.bullet_echo_lobby_manager.RoomPanelService
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService
import kotlin.jvm.internal.Ref

/** kind 0 closes the panel, 1 follows a copy (minimizes and opens the game to paste it), 2 minimizes. */
class PanelAction(val service: RoomPanelService, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            service.stopSelf()
            return
        }
        service.layout?.visibility = View.GONE
        if (kind == 1) {
            try {
                service.packageManager.getLaunchIntentForPackage(TelraViaVpnService.GAME_PKG)
                    ?.let { service.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } catch (ignored: Exception) {
            }
        }
    }
}

/** kind 19: takes the draw listener off the layout, outside the draw pass. */
class IndexedRunnable(val kind: Int, val layout: FrameLayout, val listener: ViewTreeObserver.OnDrawListener) : Runnable {
    override fun run() = layout.viewTreeObserver.removeOnDrawListener(listener)
}

/** kind 1: shows the panel once, after its first draw. */
class PanelRunnable(val drawn: Ref.BooleanRef, val service: RoomPanelService, val layout: FrameLayout, val kind: Int) : Runnable {
    override fun run() {
        if (drawn.element) return
        drawn.element = true
        layout.alpha = 1f
    }
}
