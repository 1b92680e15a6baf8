/*
 * On each draw of layout, queues an IndexedRunnable through post and a PanelRunnable for the next
 * animation frame, passing it panelService and the shared drawnFlag.
 */
package unnamed

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.telravia.lobby.bullet_echo_lobby_manager.RoomPanelService
import kotlin.jvm.internal.Ref

class PanelDrawListener(
        val layout: FrameLayout,
        val panelService: RoomPanelService,
        val drawnFlag: Ref.BooleanRef,
) : ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
        // Ambas tareas se difieren fuera del pase de dibujo.
        layout.post(IndexedRunnable(19, layout, this))
        layout.postOnAnimation(PanelRunnable(drawnFlag, panelService, layout, 1))
    }
}
