/*
 * Reports the game's round phase to a remote RPC endpoint and stops cleanly. reportGamePhase
 * builds ReportFlags, takes the VPN phase only while the service runs, stores the flags on the
 * PhaseScheduler and feeds it the state resolved by its tracker at the scheduler's clock time. The
 * scheduler decides when to send, and sendReport performs the signed POST and returns the HTTP
 * code or -1. loadConfig reads the endpoint and device credentials from the Flutter shared
 * preferences. stop may run more than once. It cancels the handler tasks, clears the shared
 * holder, queues at most one final send and shuts the single-thread executor.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.SystemClock

import com.telravia.lobby.bullet_echo_lobby_manager.TelraViaVpnService

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

public class GamePhaseReporter(context: Context, handler: Handler) {
  private val context: Context

  val handler: Handler

  /**
   * Network sends run on this one worker thread, off the handler thread. stop shuts it down only
   * after queuing the final send.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()

  val scheduler: PhaseScheduler

  /**
   * Holds the last elapsedRealtime at which each log key was let through. Access is synchronized
   * because callers may run on the handler thread or on the executor thread.
   */
  private val lastSent: HashMap<String, Long> = HashMap<String, Long>()

  /**
   * Set once by stop. After that, reportGamePhase ignores new events, and a second stop does
   * nothing.
   */
  private var stopped: Boolean = false

  private var active: Boolean = false

  val tickTask: Runnable

  private val retryTask: Runnable

  init {
    this.context = context.applicationContext
    this.handler = handler
    this.tickTask = DispatchTask(2, this)
    this.retryTask = ReportRunnable(this, 0)
    // The scheduler gets a 60000 ms ThrottleGate, and its sends and delayed re-evaluations come
    // back through the ReportSender and ArgDispatcher bound to this reporter.
    this.scheduler = PhaseScheduler(LongSupplier(6), RoomStateTracker(),
        ThrottleGate(60000L, LongSupplier(7)), ReportSender(2, this),
        ArgDispatcher(7, this))
    // Registers this reporter as the shared instance. stop clears it only if it still points at
    // this object.
    PhaseReporterHolder.instance = this
  }

  /** The VPN's phase changed: the last event is resolved again on this reporter's handler. */
  public fun incluirEstado() {
    this.handler.post(this.retryTask)
  }

  /**
   * Throttles per key, not per message. If the key was recorded less than 60000 ms ago, it returns
   * without touching the map; otherwise it stores now. For example, "net" at 10000 then 50000 is
   * skipped (a 40000 ms gap), and at 70000 it is stored again. elapsedRealtime is used, so
   * wall-clock changes do not affect the window.
   */
  public fun logThrottled(key: String, message: String) {
    val now = SystemClock.elapsedRealtime()
    synchronized(this.lastSent) {
      val last = this.lastSent.get(key)
      if (last != null && now - last < 60000L) {
        return
      } else {
        this.lastSent.put(key, now)
      }
    }
  }

  public fun reportGamePhase(
      inRound: Boolean,
      terroristWin: Boolean,
      ctWin: Boolean,
      intermission: Boolean,
  ) {
    if (this.stopped) return
    val flags = ReportFlags(inRound, terroristWin, ctWin, intermission)
    // The holder's phase is used only while TelraViaVpnService reports it is running; otherwise
    // the tracker resolves with null.
    val phase = if (TelraViaVpnService.isRunning) PhaseReporterHolder.phase else null
    // The flags are stored as the last event before resolving, so later re-resolution on the
    // handler can reuse them.
    this.scheduler.setLastEvent(flags)
    this.scheduler.onEvent(this.scheduler.getStore().resolveState(flags, phase,
          this.scheduler.getClock().invoke()))
  }

  /**
   * Returns the HTTP status for any response, including non-200 ones. It returns -1 when an
   * Exception is thrown. Any other Throwable is rethrown after disconnecting.
   */
  public fun sendReport(config: ServerConfig, phase: String, roundTs: Long): Int {
    var conn: HttpURLConnection? = null
    var code: Int
    try {
      val body = AppUtils.buildSignedBody(config.deviceId, config.deviceSecret, phase, roundTs)
      conn = URL(config.url).openConnection() as HttpURLConnection
      conn.setRequestMethod("POST")
      conn.setConnectTimeout(3000)
      conn.setReadTimeout(5000)
      conn.setDoOutput(true)
      // The API key is sent both as the apikey header and as a Bearer token.
      conn.setRequestProperty("apikey", config.apiKey)
      conn.setRequestProperty("Authorization", "Bearer " + config.apiKey)
      conn.setRequestProperty("Content-Type", "application/json")
      val os = conn.getOutputStream()
      try {
        os.write(body.toByteArray(Charsets.UTF_8))
      } finally {
        os.close()
      }

      code = conn.getResponseCode()
      if (code != 200) {
        // Here the pause only picks the log wording: 400, 401, 403 and 404 read as a 10-minute
        // pause, and other codes as a retry. The actual cooldown for the same codes is set in
        // PhaseScheduler.onResponse.
        val pause: Long = when (code) {
          400, 401, 403, 404 -> 600000L
          else -> 0L
        }
        this.logThrottled("http", "report_game_phase -> HTTP $code${if (pause > 0L) " (pausa 10 min)" else " (se reintenta)"}")
      }
      try {
        conn.disconnect()
      } catch (ignored: Exception) {
      }

      return code
    } catch (e: Exception) {
      this.logThrottled("net", "report_game_phase falló (se reintenta): ${e.javaClass.simpleName}")
      try {
        conn?.disconnect()
      } catch (ignored: Exception) {
      }

      return -1
    } catch (t: Throwable) {
      try {
        conn?.disconnect()
      } catch (ignored: Exception) {
      }

      throw t
    }
  }

  /**
   * Returns null unless url, key and deviceId are non-blank, a non-blank device_secret exists, and
   * device_secret_ready equals deviceId. The keys carry the "flutter." prefix inside
   * FlutterSharedPreferences, as the Flutter shared_preferences plugin stores them.
   */
  public fun loadConfig(): ServerConfig? {
    val prefs = this.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val url = prefs.getString("flutter.supabase_url", null)
    val key = prefs.getString("flutter.supabase_key", null)
    val deviceId = prefs.getString("flutter.device_id", null)
    if (url != null && !url.isBlank() && key != null && !key.isBlank()
        && deviceId != null && !deviceId.isBlank()) {
      var secret: String? = prefs.getString("flutter.device_secret", null)
      val registered = prefs.getString("flutter.device_secret_ready", null)
      if (deviceId.isBlank() || secret == null || secret.isBlank()
          || registered != deviceId) {
        secret = null
      }

      // Whitespace and trailing slashes are removed before the RPC path is appended. For example,
      // "abc/ " becomes "abc/rest/v1/rpc/report_game_phase_v2".
      return if (secret == null) null else ServerConfig(url.trim().trimEnd('/') + "/rest/v1/rpc/report_game_phase_v2", key, deviceId, secret, 0)
    } else {
      return null
    }
  }

  public fun stop() {
    if (!this.stopped) {
      this.stopped = true
      try {
        // Pending tick and retry runnables are removed so that nothing posted earlier runs after
        // stop.
        this.handler.removeCallbacks(this.tickTask)
        this.handler.removeCallbacks(this.retryTask)
      } catch (ignored: Throwable) {
      }

      try {
        if (PhaseReporterHolder.instance === this) PhaseReporterHolder.instance = null
      } catch (ignored: Throwable) {
      }

      try {
        var shutdownSend: ShutdownSendValue? = null
        // A final send is queued only while the scheduler is active. Its phase is "fuera" when the
        // tracker's state is "fuera", and null otherwise.
        if (this.scheduler.getActive()) {
          val phase = if (this.scheduler.getStore().state == "fuera") "fuera" else null
          shutdownSend = ShutdownSendValue(phase)
        }

        val config = this.loadConfig()
        if (shutdownSend != null && config != null) {
          try {
            // If the executor already refuses work, the final send is dropped silently.
            this.executor.execute(InstallTask(this, config, shutdownSend, 4))
          } catch (ignored: RejectedExecutionException) {
          }
        }
      } catch (ignored: Throwable) {
      }

      try {
        // shutdown comes after execute, so the queued final send still runs;
        // ExecutorService.shutdown lets previously submitted tasks finish but accepts no new ones.
        this.executor.shutdown()
      } catch (ignored: Throwable) {
      }

    }
  }
}
