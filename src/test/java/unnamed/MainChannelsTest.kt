/*
 * Robolectric tests that drive the method-channel handlers the way the UI calls them. Each call
 * wraps a method name and argument map in a MethodCall, hands it an Answer recorder, and then
 * checks the recorded answer together with its side effects on the shadowed system. Handlers are
 * looked up by index into MainActivity.CHANNELS on an activity built through setup; one test also
 * uses the game channel of a created RoomPanelService. The shadow package manager adds and removes
 * fake screens and packages, so each branch (store or game, installed or missing, enabled or
 * disabled) resolves differently. Started activities and services are taken one at a time from the
 * shadow application's queues, so each check reads what the call just before it launched.
 */
package unnamed

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.PrebakedSegment
import android.provider.Settings
import com.telravia.lobby.bullet_echo_lobby_manager.ClipboardWatchService
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity
import com.telravia.lobby.bullet_echo_lobby_manager.RoomPanelService
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService.Companion.GAME_PKG
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVibrator

/** A [MethodResult] that records each answer: the value, "error:<code>" or "notImplemented". */
class Answer : MethodResult {
    /**
     * Answers in arrival order; a handler that answers later leaves this empty until the main
     * looper runs.
     */
    val got = mutableListOf<Any?>()
    override fun success(result: Any?) { got += result }
    /**
     * Only the code is kept, so tests compare against strings such as "error:bad_kind".
     */
    override fun error(code: String, message: String?, details: Any?) { got += "error:$code" }
    override fun notImplemented() { got += "notImplemented" }
}

/** Issue 4: MainChannelHandler 0, 1, 2, 4, 5 and RoomPanelChannelHandler 1, called as the UI calls them. */
@RunWith(RobolectricTestRunner::class)
class MainChannelsTest {
    /**
     * The shared application, used for system services, preferences and the shadow queues of
     * started activities and services.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow package manager, through which tests install packages and register the screens
     * implicit intents resolve to.
     */
    private val pm = shadowOf(app.packageManager)
    /**
     * setup() drives the activity through its creation, and only after that are its channel
     * handlers available.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns every answer the handler gave during the call; the list is empty if the answer is
     * posted for later.
     */
    private fun answers(handler: MethodCallHandler, method: String, vararg args: Pair<String, Any?>) =
        Answer().also { handler.onMethodCall(MethodCall(method, mapOf(*args)), it) }.got

    /**
     * Throws at !! if no handler is registered for that channel name.
     */
    private fun handler(index: Int) = activity.channels[MainActivity.CHANNELS[index]]!!
    /**
     * single() fails the test unless exactly one answer arrived, so a missing or double answer is
     * caught here.
     */
    private fun call(index: Int, method: String, vararg args: Pair<String, Any?>) = answers(handler(index), method, *args).single()

    /** "install" answers from its own thread, through the main looper. */
    private fun install(path: String) =
        answers(handler(2), "install", "path" to path).apply { repeat(200) { if (isEmpty()) { Thread.sleep(10); idle() } } }

    /**
     * Runs the tasks posted to the main looper, such as receiver deliveries and posted answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Removes and returns the next started activity, or null when none was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun screen(pkg: String, name: String, filter: IntentFilter) = ComponentName(pkg, name).also {
        pm.addActivityIfNotPresent(it)
        // Implicit intents passed to startActivity resolve only to activities with the default
        // category, so it is added to every filter.
        pm.addIntentFilterForActivity(it, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun gameOpensRoomOrStore() {
        // From here on, starting an activity that nothing resolves throws instead of passing
        // silently, and the handlers must report that case.
        shadowOf(app).checkActivities(true)
        val panel = Robolectric.buildService(RoomPanelService::class.java).create().get()
        // The main channel and the panel's game channel are expected to give identical answers to
        // the same call.
        val handlers = listOf(handler(0), panel.channels[RoomPanelService.CHANNEL_GAME]!!)
        fun both(method: String, vararg args: Pair<String, Any?>) = handlers.map { answers(it, method, *args).single() }
        fun game(want: String) = assertEquals(listOf(want, want), both("openGame"))

        // Neither the game nor a store screen exists yet.
        game("store_unavailable")
        // A screen that views market links makes the store fallback possible.
        screen("com.android.vending", "Store", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        game("opened_store")
        assertEquals("market://details?id=$GAME_PKG", started().dataString)
        // The game is installed, but it has no launcher or link screen yet.
        pm.installPackage(PackageInfo().apply { packageName = GAME_PKG; applicationInfo = ApplicationInfo() })
        game("room_unsupported")
        val invite = "https://telravia.com/r/AB12C"
        screen(GAME_PKG, "Game", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        screen(GAME_PKG, "Invite", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        // Drops the store intent still queued, so started() next returns the game launch.
        shadowOf(app).clearNextStartedActivities()
        game("opened_room")
        assertEquals("Game", started().component!!.className)
        assertEquals(listOf("opened_room", "opened_room"), both("openInvite", "link" to "sala: $invite."))
        assertEquals(invite, started().dataString)
        // A disabled game counts as unavailable, so the answer falls back to the store.
        pm.getInternalMutablePackageInfo(GAME_PKG).applicationInfo!!.enabled = false
        game("opened_store")
    }

    @Test
    fun notificationSettings() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The channel is deleted first so it is created afresh with importance none, which should
        // read back as blocked.
        nm.deleteNotificationChannel("guides")
        nm.createNotificationChannel(NotificationChannel("guides", "Guías", NotificationManager.IMPORTANCE_NONE))
        // Flattens the status map into app enabled, SDK level, then one state per entry of
        // CHANNEL_IDS in that order.
        fun states() = (call(1, "notificationStatus") as Map<*, *>).let { status ->
            listOf(status["appEnabled"], status["sdk"]) +
                NotificationSettingsKt.CHANNEL_IDS.map { ((status["channels"] as Map<*, *>)[it] as Map<*, *>)["state"] }
        }
        val unused = listOf("unused", "unused")
        // Only the channel created with importance none reads blocked; the last two ids are
        // expected to report unused.
        assertEquals(listOf(true, 35, "active", "active", "blocked", "active", "active") + unused, states())
        shadowOf(nm).setNotificationsEnabled(false)
        // With notifications off app-wide, all five created channels read blocked, while the
        // unused ones stay unused.
        assertEquals(listOf(false, 35) + List(5) { "blocked" } + unused, states())
        assertEquals(mapOf("versionName" to "1.0.0", "versionCode" to 1L), call(1, "appInfo"))

        assertEquals("app_notifications", call(1, "openAppNotificationSettings"))
        assertEquals(app.packageName, started().getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // A known channel opens its own settings screen, carrying its id as an extra.
        assertEquals("channel", call(1, "openChannelSettings", "channelId" to "guides"))
        assertEquals("guides", started().getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // This id is expected to fall back to the app-level notification screen.
        assertEquals("app_notifications", call(1, "openChannelSettings", "channelId" to "lobby_capture_fgs"))
        // Now unresolved screens throw, so the notification settings screens fail and the handler
        // falls back to the app details screen registered below.
        shadowOf(app).checkActivities(true)
        screen("android", "Details", IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") })
        assertEquals("app_details", call(1, "openChannelSettings", "channelId" to "guides"))
        assertEquals("package:${app.packageName}", started().dataString)
    }

    @Test
    fun updates() {
        // Installing is refused until the shadow package manager allows install requests.
        assertEquals(false, call(2, "canInstall"))
        pm.setCanRequestPackageInstalls(true)
        assertEquals(true, call(2, "canInstall"))
        assertNull(call(2, "openInstallSettings"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)

        // 2048 bytes of zeros are enough to be copied into an installer session.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(2048)) }
        assertEquals(listOf(true), install(apk.path))
        // Exactly one installer session is expected to be created for the file.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // The session's status intent is captured as the only broadcast sent, and it is then
        // resent below with a chosen status.
        val report = shadowOf(app).broadcastIntents.single()
        assertEquals(".InstallResultReceiver", report.component!!.shortClassName)
        app.sendBroadcast(Intent(report).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // The receiver runs on the main looper, so its result is only stored after idling.
        idle()
        assertEquals("success", call(2, "consumeInstallResult"))
        // A stored result is handed out once; the next read answers null.
        assertNull(call(2, "consumeInstallResult"))
        // Pending user action makes the receiver start the intent it was given, and no result is
        // stored for it.
        app.sendBroadcast(Intent(report).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        idle()
        assertEquals("confirm", started().action)
        assertNull(call(2, "consumeInstallResult"))

        assertNull(call(2, "showReadyNotification", "title" to "Lista", "body" to "v2"))
        // Exactly one notification is posted, on the update channel and with the given title.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("app_update" to "Lista", posted.channelId to posted.extras.getString("android.title"))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Network capabilities are set with no capabilities added, so the network counts as
        // metered.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(false, call(2, "isUnmetered"))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        assertEquals(true, call(2, "isUnmetered"))
    }

    @Test
    fun haptics() {
        val effects = listOf(VibrationEffect.EFFECT_TICK, VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_HEAVY_CLICK)
        // Pairs the kinds, in declaration order, with the predefined effects each is expected to
        // play.
        for ((kind, effect) in VibrationKind.entries.zip(effects)) {
            assertEquals(true, call(4, "vibrate", "kind" to kind.key))
            // The shadow keeps the played segments in a private static field, so it is read by
            // reflection with a null receiver.
            val played = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }
            assertEquals(effect, ((played.get(null) as List<*>).single() as PrebakedSegment).effectId)
            // The spec type depends on the SDK level: predefined at 29, duration at 26, amplitude
            // at 25.
            val specs = listOf(29, 26, 25).map { AppUtils.vibrationSpec(kind, it) }
            assertEquals(listOf(PredefinedVibrationSpec::class, DurationVibrationSpec::class, AmplitudeVibrationSpec::class), specs.map { it::class })
        }
    }

    @Test
    fun overlayAndCapture() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call(5, "hasOverlayPermission"))
        // The request answers true in both cases, but it opens the overlay settings screen only
        // while permission is missing.
        assertEquals(true, call(5, "requestOverlayPermission"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().action)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call(5, "hasOverlayPermission"))
        assertEquals(true, call(5, "requestOverlayPermission"))
        assertNull(started())

        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // The usage-stats app op decides hasUsageAccess: ignored reads false, allowed reads true.
        for (mode in listOf(AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED)) {
            ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
            assertEquals(mode == AppOpsManager.MODE_ALLOWED, call(5, "hasUsageAccess"))
        }
        assertEquals(true, call(5, "openUsageAccess"))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)

        assertEquals(true, call(5, "startCapture"))
        // startCapture is expected to start the clipboard watch service.
        assertEquals(ClipboardWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Flutter's shared_preferences plugin stores its values in this file with keys prefixed
        // "flutter.".
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
        prefs.edit().putBoolean("flutter.room_panel_enabled", true).apply()
        // stopCapture turns the panel setting off and stops both services, panel first.
        assertEquals(true, call(5, "stopCapture"))
        assertEquals(false, prefs.getBoolean("flutter.room_panel_enabled", true))
        val stopped = List(2) { shadowOf(app).nextStoppedService.component!!.className }
        assertEquals(listOf(RoomPanelService::class, ClipboardWatchService::class).map { it.java.name }, stopped)
    }

    @Test
    fun errorAnswers() {
        // A missing link and a link on another host are both rejected.
        assertEquals("invalid_link", call(0, "openInvite"))
        assertEquals("invalid_link", call(0, "openInvite", "link" to "https://example.com/r/AB12C"))
        assertEquals("error:bad_channel", call(1, "openChannelSettings", "channelId" to "nope"))
        assertEquals("error:bad_channel", call(1, "openChannelSettings"))
        // With no path, install answers false at once; a missing file answers false later and
        // leaves no session behind.
        assertEquals(false, call(2, "install"))
        assertEquals(listOf(false), install("/nonexistent/update.apk"))
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
        assertEquals("error:bad_kind", call(4, "vibrate", "kind" to "nope"))
        assertEquals("error:bad_kind", call(4, "vibrate"))
        // With no vibrator, vibrate answers false rather than raising an error.
        shadowOf(app.getSystemService(Vibrator::class.java)).setHasVibrator(false)
        assertEquals(false, call(4, "vibrate", "kind" to "light"))
        // An unknown method gets notImplemented on every channel tested.
        assertEquals(List(5) { "notImplemented" }, listOf(0, 1, 2, 4, 5).map { call(it, "nope") })
        // Removing the app's own package makes the version lookup fail, which is reported as
        // settings_failed.
        pm.removePackage(app.packageName)
        assertEquals("error:settings_failed", call(1, "appInfo"))
    }
}
