/*
 * Robolectric tests for the state and phase reporters against a local SupabaseStub server, which
 * records per device the state, phase and round time it was sent, and counts calls. Both reporters
 * read their connection settings from Flutter shared preferences, send on their own executors, and
 * post timers and results to the main looper. So each step pairs looper idling with flush, which
 * waits for queued sends before running what they posted. Static fields on TelraViaVpnService and
 * PhaseReporterHolder are shared by every reporter and are reset before each test.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.telravia.lobby.bullet_echo_lobby_manager.MainActivity
import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import supabase.SupabaseStub

@RunWith(RobolectricTestRunner::class)
class ReportersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Handler(Looper.getMainLooper())
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The key given here is the one prefs() writes by default; any other key is refused by the
     * stub.
     */
    private val stub = SupabaseStub("clave")

    @Before
    fun setUp() {
        stub.start()
        // Registers the device with the same id and secret that prefs() writes.
        stub.addDevice("dev1", "secreto")
        // These statics outlive a single test, so they are cleared here to keep reporters from
        // earlier tests out.
        TelraViaVpnService.isRunning = false
        TelraViaVpnService.reporter = null
        PhaseReporterHolder.phase = null
        PhaseReporterHolder.instance = null
    }

    @After
    fun tearDown() = stub.stop()

    /**
     * Sends go ahead only when the ready flag equals the device id; commit writes synchronously,
     * so reporters see the values at once.
     */
    private fun prefs(key: String = "clave", ready: String = "dev1") {
        ctx.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.supabase_url", stub.url()).putString("flutter.supabase_key", key)
            .putString("flutter.device_id", "dev1").putString("flutter.device_secret", "secreto")
            .putString("flutter.device_secret_ready", ready).commit()
    }

    /** Waits for the sends queued on [ex], then runs the answers they posted to the handler. */
    private fun flush(ex: ExecutorService) {
        // The 10-second bound makes a stuck send fail the test instead of hanging it.
        ex.submit {}.get(10, SECONDS)
        looper.idle()
    }

    private fun inRound(p: GamePhaseReporter) = p.reportGamePhase(true, false, false, false)

    /** Both reporters on the main looper, each with one report accepted or tried. */
    private fun both(state: String): Pair<SupabaseStateReporter, GamePhaseReporter> {
        val r = SupabaseStateReporter(ctx, main)
        val p = GamePhaseReporter(ctx, main)
        // The state send is posted to the handler first, so the looper is idled before waiting on
        // the executor.
        r.enviarIncluido(state); looper.idle(); inRound(p)
        flush(r.executor); flush(p.executor)
        return r to p
    }

    private fun roundOver(p: GamePhaseReporter) = p.reportGamePhase(false, true, false, false)

    @Test
    fun stateIsReportedAndTheHeartbeatResendsIt() {
        prefs()
        val r = SupabaseStateReporter(ctx, main)
        r.enviarIncluido("lobby"); looper.idle(); flush(r.executor)
        assertEquals("lobby", stub.state("dev1"))
        // The first heartbeat is posted by hand, 5 seconds ahead.
        main.postDelayed(r.actionTask, 5000)
        looper.idleFor(5, SECONDS); flush(r.executor)
        looper.idleFor(60, SECONDS); flush(r.executor)
        // Three calls: the first send, the heartbeat at 5 seconds, and one more within the next 60
        // seconds.
        assertEquals(3, stub.calls())
        r.enviarIncluido("partida"); looper.idle(); flush(r.executor)
        assertEquals("partida", stub.state("dev1"))
    }

    @Test
    fun phaseIsReportedWithTheVpnPhaseOnlyWhileTheVpnRuns() {
        prefs()
        val p = GamePhaseReporter(ctx, main)
        // Building a phase reporter registers it in the holder.
        assertSame(p, PhaseReporterHolder.instance)
        PhaseReporterHolder.phase = "partida"
        // While the VPN is not running, the phase comes from the round flags, not from the holder.
        inRound(p); flush(p.executor)
        assertEquals("en_juego", stub.phase("dev1"))
        TelraViaVpnService.isRunning = true
        // Once the VPN runs, the holder's phase is sent.
        p.incluirEstado(); looper.idle(); flush(p.executor)
        assertEquals("partida", stub.phase("dev1"))
    }

    @Test
    fun resendGameStateResendsBothReports() {
        prefs()
        val (r, p) = both("lobby")
        TelraViaVpnService.reporter = r
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idleFor(5, SECONDS)
        val answer = Answer()
        // Channel 6 resends both reports and answers true.
        activity.channels[MainActivity.CHANNELS[6]]!!.onMethodCall(MethodCall("resendGameState"), answer)
        looper.idle(); flush(r.executor); flush(p.executor)
        assertEquals(listOf(true), answer.got)
        // Four calls in all, two of them made in both().
        assertEquals(4, stub.calls())
        // A resend is no change: it carries no time since the phase began.
        assertEquals(0L, stub.roundTs("dev1"))
    }

    @Test
    fun closingReportsAreSentAtStop() {
        prefs()
        val (r, p) = both("partida")
        // As TelraViaVpnService.detenerMotor does.
        val snapshot = r.snapshot()!!
        r.executor.execute { r.enviarCierre(snapshot) }
        r.executor.shutdown()
        val newer = GamePhaseReporter(ctx, main)
        p.stop()
        // Stopping the older reporter leaves the newer one registered; the holder is cleared only
        // when the newer one itself stops.
        assertSame(newer, PhaseReporterHolder.instance)
        r.executor.awaitTermination(10, SECONDS); p.executor.awaitTermination(10, SECONDS)
        assertEquals("no_disponible", stub.state("dev1"))
        assertEquals("fuera", stub.phase("dev1"))
        // Two calls from both() plus the two closing reports.
        assertEquals(4, stub.calls())
        newer.stop()
        assertNull(PhaseReporterHolder.instance)
        // A send the stopped executor rejects gives its value back to the gate.
        r.enviarIncluido("lobby"); looper.idle()
        assertEquals(1000L, r.retryQueue.remainingDelay())
    }

    @Test
    fun missingPrefsSkipTheSends() {
        prefs(ready = "otro")
        val (r, p) = both("lobby")
        // A ready flag that does not match the device id blocks every send.
        assertEquals(0, stub.calls())
        prefs()
        // With the settings fixed, the phase retry within the next second goes through.
        looper.idleFor(1, SECONDS); flush(p.executor)
        assertEquals("en_juego", stub.phase("dev1"))
    }

    @Test
    fun failedStateSendsAreRetriedAfterWaitsGrowingUpToTheWindow() {
        prefs(key = "mala")
        val r = SupabaseStateReporter(ctx, main)
        r.enviarIncluido("lobby"); looper.idle(); flush(r.executor)
        // Waits double from 1 s and stop at 15 s; at one millisecond short of each wait no new
        // call has been made.
        for ((n, wait) in listOf(1000L, 2000, 4000, 8000, 15000, 15000).withIndex()) {
            looper.idleFor(wait - 1, MILLISECONDS); flush(r.executor)
            assertEquals(n + 1, stub.calls())
            looper.idleFor(1, MILLISECONDS); flush(r.executor)
            assertEquals(n + 2, stub.calls())
        }
        assertEquals("HTTP 401", r.lastError)
        prefs()
        looper.idleFor(15, SECONDS); flush(r.executor)
        assertEquals("lobby", stub.state("dev1"))
        looper.idleFor(60, SECONDS); flush(r.executor)
        // One first try, six retries and the successful send make eight, and no further call comes
        // in the next 60 seconds.
        assertEquals(8, stub.calls())
    }

    @Test
    fun everyRejectedPhaseReportPausesSendingTenMinutes() {
        prefs(key = "mala")
        val p = GamePhaseReporter(ctx, main)
        inRound(p); flush(p.executor)
        repeat(2) {
            // Each rejected phase report holds sending for 600,000 ms: no call at 599,999 ms, one
            // at the next millisecond.
            looper.idleFor(599_999, MILLISECONDS); flush(p.executor)
            assertEquals(it + 1, stub.calls())
            looper.idleFor(1, MILLISECONDS); flush(p.executor)
            assertEquals(it + 2, stub.calls())
        }
    }

    @Test
    fun aPhaseKeepsItsStartAndTheExitIsReportedAfterThreeSeconds() {
        val p = GamePhaseReporter(ctx, main)
        inRound(p) // no prefs: skipped and retried after 1 s, then 2 s
        // The second round report does not restart the phase; sent 3 seconds after the first, it
        // carries a round time of 3000.
        looper.idleFor(2, SECONDS)
        inRound(p)
        prefs()
        looper.idleFor(1, SECONDS); flush(p.executor)
        assertEquals("en_juego", stub.phase("dev1"))
        assertEquals(3000L, stub.roundTs("dev1"))
        roundOver(p)
        // Round-over reports made within 3 seconds leave the phase in play.
        looper.idleFor(2999, MILLISECONDS); roundOver(p); flush(p.executor)
        assertEquals("en_juego", stub.phase("dev1"))
        looper.idleFor(1, MILLISECONDS); roundOver(p); flush(p.executor)
        assertEquals("fuera", stub.phase("dev1"))
        // The exit is expected to carry 3000 as its round time as well.
        assertEquals(3000L, stub.roundTs("dev1"))
    }
}
