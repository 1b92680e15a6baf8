package unnamed

import android.os.SystemClock

/** Backend address, key and device credentials read from the Flutter prefs. */
class ServerConfig(val url: String, val apiKey: String, val deviceId: String, val deviceSecret: String, val kind: Int)

/** The clock both reporters read. */
class LongSupplier(val kind: Int) {
    fun invoke(): Long = SystemClock.elapsedRealtime()
}

/**
 * The send gate both reporters drive. [currentKey] is what the server should hold; [takePending]
 * gives it once while it differs from the last value accepted, or when a resend was asked, and
 * nothing while a send is out or a retry wait runs. A failed send is retried after a wait that
 * doubles from 1 s up to [windowMs].
 */
class ThrottleGate(val windowMs: Long, val clock: LongSupplier) {
    class Pending(val value: String, val isChange: Boolean)

    var currentKey: String? = null
    private var accepted: String? = null
    private var resend = false
    private var sending = false
    private var failures = 0
    private var retryAt = 0L

    fun requestResend() {
        resend = true
    }

    fun takePending(): Pending? {
        val key = currentKey ?: return null
        if (sending || clock.invoke() < retryAt) return null
        val change = key != accepted
        if (!change && !resend) return null
        resend = false
        sending = true
        return Pending(key, change)
    }

    fun remainingDelay(): Long? {
        if (sending || currentKey == null || (currentKey == accepted && !resend)) return null
        return (retryAt - clock.invoke()).coerceAtLeast(0L)
    }

    fun onValueChanged(key: String, ok: Boolean) {
        sending = false
        if (ok) {
            accepted = key
            failures = 0
            retryAt = 0L
        } else {
            failures++
            resend = true
            retryAt = clock.invoke() + minOf(windowMs, 1000L shl minOf(failures - 1, 20))
        }
    }
}

/** What the VPN service shares with the phase reporter. */
object PhaseReporterHolder {
    /** "lobby", "partida" or null, set by the VPN service. */
    @JvmField
    @Volatile
    var phase: String? = null

    @JvmField
    @Volatile
    var instance: GamePhaseReporter? = null

    @JvmField
    val defaultConverter = DefaultConverter()
}

class ReportFlags(val inRound: Boolean, val terroristWin: Boolean, val ctWin: Boolean, val intermission: Boolean) {
    /** An event with no flag set carries nothing to report. */
    val reportable get() = inRound || terroristWin || ctWin || intermission
}

sealed class PhaseEvent {
    companion object {
        /** In a round or between rounds; a round result alone means the match is over. */
        fun isActive(flags: ReportFlags) = flags.inRound || flags.intermission
    }
}

class PhaseUpdate(val phase: String?, val time: Long) : PhaseEvent()

/** Nothing to send yet. */
class PhaseWait internal constructor() : PhaseEvent()

object ResultConstants {
    @JvmField
    val IDLE: PhaseEvent = PhaseWait()

    @JvmField
    val THROTTLED: PhaseEvent = PhaseWait()
}

class ShutdownSendValue(val phase: String?)

/** kind 0: the state reporter's poll. */
class PollTask(val reporter: SupabaseStateReporter, val kind: Int) : Runnable {
    override fun run() = reporter.scheduleSend()
}

/** kind 2: the phase reporter's wake-up; kind 3: the state reporter's heartbeat, resending on a period. */
class DispatchTask(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        if (kind == 2) {
            (target as GamePhaseReporter).scheduler.evaluate()
            return
        }
        val reporter = target as SupabaseStateReporter
        reporter.retryQueue.requestResend()
        reporter.scheduleSend()
        reporter.handler.postDelayed(this, HEARTBEAT_MS)
    }
}

/** kind 0: re-resolves the phase reporter's last event, on its handler. */
class ReportRunnable(val reporter: GamePhaseReporter, val kind: Int) : Runnable {
    override fun run() {
        val f = reporter.scheduler.getLastEvent() ?: return
        reporter.reportGamePhase(f.inRound, f.terroristWin, f.ctWin, f.intermission)
    }
}

/** kind 2: sends a phase report on the executor and hands the answer back to the scheduler. */
class ReportSender(val kind: Int, val reporter: GamePhaseReporter) {
    fun invoke(key: String, delay: Long) {
        val config = reporter.loadConfig()
        if (config == null) {
            reporter.logThrottled("skip", "Fase omitida: faltan prefs de Supabase/device_id")
            reporter.scheduler.onResponse(-1, key)
            return
        }
        reporter.executor.execute {
            val code = reporter.sendReport(config, key, delay)
            reporter.handler.post { reporter.scheduler.onResponse(code, key) }
        }
    }
}

/** kind 7: wakes the phase scheduler after a wait. */
class ArgDispatcher(val kind: Int, val reporter: GamePhaseReporter) {
    fun invoke(delay: Long) {
        reporter.handler.removeCallbacks(reporter.tickTask)
        reporter.handler.postDelayed(reporter.tickTask, delay)
    }
}

/**
 * kind 4: (GamePhaseReporter, ServerConfig, ShutdownSendValue) sends the final phase;
 * kind 5: (ThrottleGate.Pending, SupabaseStateReporter, ServerConfig) sends a state and hands the answer to the gate.
 */
class InstallTask(val a: Any, val b: Any, val c: Any, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 4) {
            (a as GamePhaseReporter).sendReport(b as ServerConfig, (c as ShutdownSendValue).phase ?: "fuera", 0L)
            return
        }
        val value = a as ThrottleGate.Pending
        val reporter = b as SupabaseStateReporter
        val code = reporter.postState(c as ServerConfig, value.value)
        reporter.handler.post {
            if (code == 200) reporter.lastSentTime = SystemClock.elapsedRealtime() else reporter.lastError = "HTTP $code"
            reporter.retryQueue.onValueChanged(value.value, code == 200)
            reporter.scheduleSend()
        }
    }
}

/** kind 1: "resendGameState" for the state reporter. */
class ReporterTask(val reporter: SupabaseStateReporter, val kind: Int) : Runnable {
    override fun run() {
        reporter.retryQueue.requestResend()
        reporter.scheduleSend()
    }
}

/** kind 1: "resendGameState" for the phase reporter. */
class PhaseReporterTask(val reporter: GamePhaseReporter, val kind: Int) : Runnable {
    override fun run() {
        reporter.scheduler.backoff.requestResend()
        reporter.scheduler.evaluate()
    }
}

const val HEARTBEAT_MS = 60_000L
