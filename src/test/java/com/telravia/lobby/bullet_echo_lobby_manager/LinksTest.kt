/*
 * Starts MainActivity with share, view and launcher intents under Robolectric and records in got
 * what its link, home and state streams hand to one shared bridge. Bridges and pending values are
 * static MainActivity fields. A payload that comes before its listener waits there, and it is
 * delivered once when listen registers the bridge and the main looper runs.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import unnamed.Answer
import unnamed.LinkBridge
import unnamed.MethodCall

/** Issue 3: shared text and opened links reach the UI's streams, as the app starts MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<Any?>()
    /**
     * One bridge serves every stream, so got shows the order of values across links and home.
     */
    private val bridge = LinkBridge { got += it }
    private val links = MainActivity.STREAM_LINKS
    private val home = MainActivity.STREAM_HOME

    /**
     * These statics outlive each activity and each test, so a bridge or pending value left set
     * would leak deliveries into the next test.
     */
    @Before
    fun clear() = MainActivity.run {
        linkBridge = null; homeBridge = null; stateBridge = null
        homePending = false; pendingLink = null; pendingState = null
        ClipboardWatchService.running = false
    }

    private fun send(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun MainActivity.listen(vararg names: String) = names.forEach { streams[it]!!(bridge) }
    /**
     * idleFor runs the tasks due within ms of fake time; the default of 0 runs only those due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun manifestRoutesSharedTextAndWebLinksHere() = listOf(send("x"), view("https://telravia.com/r/1")).forEach {
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(it, 0)!!.activityInfo.name)
    }

    @Test
    fun intentsAreClassified() {
        start(launcher()).get().listen(links, home)
        // Expected deliveries, traced. A telravia link inside text comes back as link: plus the
        // URL, without the trailing period or spaces. A room code beside a foreign link comes back
        // alone, and text with neither gives home. A /r/ path on an https host gives its code, and
        // a non-https telravia URL gives home. A foreign non-https URL, a broken percent escape
        // and the custom scheme give nothing.
        val cases = listOf(
            send(" mira https://play.telravia.com/r/AB12C. ") to "link:https://play.telravia.com/r/AB12C",
            send("https://example.com/x sala AB12C") to "AB12C",
            send("hola") to "home",
            view("https://example.com/r/XY34Z") to "XY34Z",
            view("ftp://telravia.com/x") to "home",
            view("ftp://example.com/x") to null,
            view("https://telravia.com/%zz") to null,
            view("com.telravia.echoroom://open?code=AB12C") to null,
        )
        for ((intent, want) in cases) {
            got.clear()
            // The bridges set by the first activity's listen stay in MainActivity's statics, so
            // each freshly started activity delivers into got.
            start(intent)
            idle()
            // listOfNotNull turns a null expectation into an empty list, meaning nothing may be
            // delivered.
            assertEquals(intent.toString(), listOfNotNull(want), got)
        }
    }

    @Test
    fun payloadsWaitForTheirListener() {
        val controller = start(send("https://telravia.com/a"))
        idle(1000)
        assertEquals(emptyList<Any?>(), got)
        controller.newIntent(send("https://telravia.com/b"))
        controller.get().listen(links)
        idle(150)
        // Only b arrives, because the newer intent replaced the waiting a; the 1000 ms below prove
        // it is not sent a second time.
        assertEquals(listOf("link:https://telravia.com/b"), got)
        idle(1000)
        assertEquals(1, got.size)

        got.clear()
        start(send("hola")).get().run {
            // Home waits as a flag, and listening twice still gives a single home.
            assertEquals(true, MainActivity.homePending)
            repeat(2) { listen(home); idle() }
        }
        assertEquals(listOf("home"), got)
    }

    @Test
    fun newIntentIsHandledButNotOldOnes() {
        val controller = start(launcher())
        controller.newIntent(send("sala AB12C"))
        controller.get().listen(links)
        idle(150)
        controller.newIntent(send("sala CD34E"))
        idle()
        assertEquals(listOf("AB12C", "CD34E"), got)
        controller.recreate()
        // After recreate and a launch from history, the old intents are not handled again, so got
        // stays at two codes.
        start(send("sala EF56G").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        idle(1000)
        assertEquals(listOf("AB12C", "CD34E"), got)
    }

    @Test
    fun vpnStateWaitsForItsListener() {
        val activity = start(launcher()).get()
        // Before the listener only the latest state is kept: lobby is replaced by partida, which
        // arrives on listen, and later states pass straight through.
        MainActivity.publicar("lobby")
        MainActivity.publicar("partida")
        activity.listen(MainActivity.STREAM_STATE)
        MainActivity.publicar("sin_dato")
        idle()
        assertEquals(listOf("partida", "sin_dato"), got)
    }

    @Test
    fun vpnConsentAnswersOnce() {
        // A non-null prepare result means consent is still needed, so prepareVpn starts that
        // intent for a result and answers nothing yet.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = start(launcher()).get()
        val shadow = shadowOf(activity)
        for ((code, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val answer = Answer()
            activity.channels[MainActivity.CHANNELS[6]]!!.onMethodCall(MethodCall("prepareVpn"), answer)
            assertEquals(emptyList<Any?>(), answer.got)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, code, null)
            // A further result delivered afterwards must not add a second answer.
            shadow.callOnActivityResult(48641, Activity.RESULT_CANCELED, null)
            assertEquals(listOf(granted), answer.got)
            val service = shadowOf(app).nextStartedService
            // A granted consent starts the VPN service in foreground mode; a cancelled one starts
            // no service.
            assertEquals(if (granted) TelraViaVpnService::class.java.name else null, service?.component?.className)
            if (granted) assertEquals(true, service.getBooleanExtra("foreground", false))
        }
    }

    @Test
    fun emptySharedTextIsIgnored() {
        start(launcher()).get().listen(links, home)
        start(send("   "))
        idle(1000)
        assertEquals(emptyList<Any?>(), got)
    }
}
