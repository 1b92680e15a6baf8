/*
 * Exercises the room panel overlay and the clipboard capture service through MainActivity's
 * channels and the panel's own channel. Robolectric only records startService, so each test pops
 * the recorded intents in order and builds the services itself. The panel's flags persist in
 * FlutterSharedPreferences under flutter.room_panel_ keys. The checks cover the fade-in on first
 * draw, the panel commands, clipboard codes held until the panel is ready, and the refusals when
 * overlays are not allowed or the clipboard throws.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import unnamed.Answer
import unnamed.LinkBridge
import unnamed.MethodCall
import unnamed.MethodCallHandler

@RunWith(RobolectricTestRunner::class)
class RoomPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Before
    fun reset() {
        // The service statics outlive a test, and overlays are allowed unless a test turns them
        // off.
        RoomPanelService.instance = null
        ClipboardWatchService.running = false
        TelraViaVpnService.isRunning = false
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * single() fails unless the handler answered exactly once.
     */
    private fun call(channels: Map<String, MethodCallHandler>, name: String, method: String, vararg args: Pair<String, Any>) =
        Answer().also { channels[name]!!.onMethodCall(MethodCall(method, mapOf(*args)), it) }.got.single()

    private fun main(method: String, vararg args: Pair<String, Any>) = call(activity.channels, MainActivity.CHANNELS[3], method, *args)

    private fun panel(method: String, vararg args: Pair<String, Any>) =
        call(RoomPanelService.instance!!.channels, RoomPanelService.CHANNEL_PANEL, method, *args)

    /**
     * Pops the oldest recorded start, so calls must match the order in which the services were
     * started.
     */
    private fun started(cls: Class<*>): Intent = shadowOf(app).nextStartedService.also { assertEquals(cls.name, it.component!!.className) }

    private fun startPanel(roomId: String) = run {
        assertEquals(true, main("start", "roomId" to roomId))
        // start launches the capture service before the panel, so the two are popped in that
        // order.
        Robolectric.buildService(ClipboardWatchService::class.java, started(ClipboardWatchService::class.java)).create().startCommand(0, 1)
        Robolectric.buildService(RoomPanelService::class.java, started(RoomPanelService::class.java)).create().startCommand(0, 1)
    }

    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun startShowsPanelAfterFirstDrawAndStopRemovesIt() {
        // Set before start to show that the service reads it: awaitRoom is true below.
        prefs.edit().putBoolean("flutter.room_panel_await_room", true).commit()
        val controller = startPanel("  AB12C ")
        val service = controller.get()
        assertSame(service, RoomPanelService.instance)
        // The room id is trimmed of its surrounding spaces.
        assertEquals("AB12C", service.roomId)
        assertTrue(service.awaitRoom)
        val layout = service.layout!!
        assertTrue(layout in views())
        // The panel stays invisible until its first draw, then shows within 50 ms and drops its
        // draw listener.
        assertEquals(0f, layout.alpha)
        layout.viewTreeObserver.dispatchOnDraw()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(1f, layout.alpha)
        assertEquals(0, ReflectionHelpers.getField<List<*>>(layout.viewTreeObserver, "mOnDrawListeners").size)

        assertEquals(true, main("stop"))
        // A default of true makes these checks prove that stop wrote false, not that the keys are
        // missing.
        assertFalse(prefs.getBoolean("flutter.room_panel_await_room", true))
        assertFalse(prefs.getBoolean("flutter.room_panel_enabled", true))
        assertEquals(RoomPanelService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        // Only destroy removes the view and clears the instance; the stop call itself just asks
        // for the panel service to stop.
        assertFalse(layout in views())
        assertNull(RoomPanelService.instance)
    }

    @Test
    fun panelCommands() {
        val controller = startPanel("")
        val service = controller.get()
        val layout = service.layout!!
        assertEquals("notImplemented", panel("nada"))
        // focused true clears FLAG_NOT_FOCUSABLE so the keyboard can reach the panel; a call
        // without the argument sets the flag again.
        assertNull(panel("keyboardFocus", "focused" to true))
        assertEquals(0, (layout.layoutParams as LayoutParams).flags and FLAG_NOT_FOCUSABLE)
        panel("keyboardFocus")
        assertEquals(FLAG_NOT_FOCUSABLE, (layout.layoutParams as LayoutParams).flags and FLAG_NOT_FOCUSABLE)

        // Minimizing with awaitRoom stores the flag at once, but the layout hides only once the
        // main looper runs.
        assertEquals(null, panel("minimize", "awaitRoom" to true))
        assertTrue(service.awaitRoom && prefs.getBoolean("flutter.room_panel_await_room", false))
        idle()
        assertEquals(View.GONE, layout.visibility)
        // A new start command shows the panel again.
        controller.startCommand(0, 2)
        assertEquals(View.VISIBLE, layout.visibility)
        assertEquals(null, panel("minimize"))
        assertFalse(prefs.getBoolean("flutter.room_panel_await_room", true))

        // copyTeamId puts /teamid on the clipboard, sets the await flag, and hides the panel after
        // the looper runs.
        assertEquals(true, panel("copyTeamId"))
        assertEquals("/teamid", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(prefs.getBoolean("flutter.room_panel_await_room", false))
        idle()
        assertEquals(View.GONE, layout.visibility)

        // close answers at once, and the service stops itself only from a posted task.
        assertEquals(null, panel("close"))
        assertFalse(shadowOf(service).isStoppedBySelf)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun copiedCodeReachesPanelOnceOrAtOnceWhenReady() {
        // startCapture starts the capture service, whose foreground notification uses its own
        // channel.
        assertEquals(true, call(activity.channels, MainActivity.CHANNELS[5], "startCapture"))
        val capture = Robolectric.buildService(ClipboardWatchService::class.java, started(ClipboardWatchService::class.java)).create().startCommand(0, 1)
        assertTrue(ClipboardWatchService.running)
        assertEquals(ClipboardWatchService.CHANNEL_ID, shadowOf(capture.get()).lastForegroundNotification.channelId)
        val service = Robolectric.buildService(RoomPanelService::class.java, Intent(RoomPanelService.ACTION_START).putExtra("room_id", "R1")).create().startCommand(0, 1).get()
        val sent = mutableListOf<Any?>()
        service.streams[RoomPanelService.STREAM_CODES]!!(LinkBridge { sent += it })

        // A code copied before panelReady is held, with QX7R2P picked out of the text, and
        // getConfig hands it over. After panelReady the next code, ZZ9K4, goes straight to the
        // stream and nothing stays pending.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Sala: QX7R2P, ven"))
        assertEquals(mapOf("roomId" to "R1", "code" to "QX7R2P"), panel("getConfig"))
        assertEquals("", panel("panelReady"))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "ZZ9K4"))
        assertEquals(listOf<Any?>("ZZ9K4"), sent)
        assertEquals("", service.pendingCode)

        // stopCapture stops the panel first, then the capture service.
        assertEquals(true, call(activity.channels, MainActivity.CHANNELS[5], "stopCapture"))
        assertEquals(RoomPanelService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(ClipboardWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        capture.destroy()
        assertFalse(ClipboardWatchService.running)
        // With the capture service destroyed, copied text no longer reaches the panel.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "AB123"))
        assertEquals(listOf<Any?>("ZZ9K4"), sent)
    }

    @Test
    fun errorPaths() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission, start answers false and starts no service.
        assertEquals(false, main("start", "roomId" to "R"))
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        val service = startPanel("R").get()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "AB12C"))
        // Text with no accepted code, such as abc12, 1234 or ABCDEFG, leaves the earlier AB12C
        // pending.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "sin codigo: abc12 1234 ABCDEFG"))
        assertEquals("AB12C", service.pendingCode)

        // A listener that throws makes setting the clip fail inside copyTeamId, which then answers
        // false, sets no await flag and does not hide the panel.
        val failing = ClipboardManager.OnPrimaryClipChangedListener { throw SecurityException() }
        clipboard.addPrimaryClipChangedListener(failing)
        assertEquals(false, panel("copyTeamId"))
        clipboard.removePrimaryClipChangedListener(failing)
        idle()
        assertFalse(service.awaitRoom || prefs.getBoolean("flutter.room_panel_await_room", false))
        assertEquals(View.VISIBLE, service.layout!!.visibility)
    }
}
