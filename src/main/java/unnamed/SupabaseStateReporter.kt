package unnamed

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Reporta el estado del juego al RPC `set_game_state_v2` de Supabase desde un único hilo
 * de fondo, con reintentos.
 */
class SupabaseStateReporter(
    context: Context,
    val handler: Handler,
) {
    val appContext: Context = context.applicationContext
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val retryQueue = ThrottleGate(RETRY_BUDGET_MS, LongSupplier(8))

    /** Última marca de tiempo por clave de log (rate-limit). */
    val lastLogTimes = HashMap<String, Long>()

    val pollTask = PollTask(this, 0)
    val actionTask = DispatchTask(3, this)
    @Volatile
    var lastSentTime = 0L
    var running = false
    var paused = false
    var lastError: String? = null

    /** Registra la marca de [key] si es la primera vez o pasó [LOG_RATE_LIMIT_MS] desde la última. */
    fun logThrottled(key: String, msg: String) {
        val now = SystemClock.elapsedRealtime()
        // The map is a plain HashMap, so every read and write goes through this lock.
        synchronized(lastLogTimes) {
            val last = lastLogTimes[key]
            // The first call for a key always passes; repeats within 60 s are dropped.
            if (last != null && now - last < LOG_RATE_LIMIT_MS) return
            lastLogTimes[key] = now
        }
    }

    fun scheduleSend() {
        // Clears any pending poll first, so at most one pollTask is queued at a time.
        handler.removeCallbacks(pollTask)
        val cfg = config ?: run {
            logThrottled("skip", "Estado de juego omitido: faltan prefs de Supabase/device_id o el secreto aún no está aceptado")
            return
        }
        // A null value means nothing is due yet; a poll is re-posted only when remainingDelay
        // gives a wait.
        val value = retryQueue.takePending()
        if (value == null) {
            val delay = retryQueue.remainingDelay()
            if (delay != null) handler.postDelayed(pollTask, delay)
            return
        }
        try {
            executor.execute(InstallTask(value, this, cfg, 5))
        } catch (e: RejectedExecutionException) {
            // A rejected task hands the value back to retryQueue instead of dropping it.
            retryQueue.onValueChanged(value.value, false)
        }
    }

    /** Un estado nuevo del VPN: pasa a ser la clave del gate, en el handler. */
    fun enviarIncluido(estado: String) {
        handler.post {
            retryQueue.currentKey = estado
            scheduleSend()
        }
    }

    /** La configuración con la que se envía el estado de cierre, o null sin prefs. */
    fun snapshot(): ServerConfig? = config

    /** Envía el cierre ("no_disponible"); corre en el executor. */
    fun enviarCierre(snapshot: ServerConfig) {
        postState(snapshot, "no_disponible")
    }

    /** Devuelve el HTTP code, o -1 si chocó antes. Bloqueante. */
    fun postState(cfg: ServerConfig, state: String): Int {
        var conn: HttpURLConnection? = null
        return try {
            val body = AppUtils.buildSignedBody(cfg.deviceId, cfg.deviceSecret, state)
            conn = URL(cfg.url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 3_000
            conn.readTimeout = 5_000
            conn.doOutput = true
            conn.setRequestProperty("apikey", cfg.apiKey)
            conn.setRequestProperty("Authorization", "Bearer ${cfg.apiKey}")
            conn.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray() encodes as UTF-8.
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Any non-200 code is returned unchanged; -1 is reserved for exceptions.
            val code = conn.responseCode
            if (code != 200) logThrottled("http", "set_game_state -> HTTP $code (se reintenta)")
            code
        } catch (e: Exception) {
            logThrottled("net", "set_game_state falló (se reintenta): ${e.javaClass.simpleName}")
            -1
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    val config: ServerConfig? get() {
        val sp = appContext.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
        val url = sp.getString("flutter.supabase_url", null)
        val apiKey = sp.getString("flutter.supabase_key", null)
        val deviceId = sp.getString("flutter.device_id", null)
        val secret = sp.getString("flutter.device_secret", null)
        val ready = sp.getString("flutter.device_secret_ready", null)
        // The secret counts as accepted only when device_secret_ready equals the current
        // device_id, so a flag left from another device id returns null.
        if (url.isNullOrBlank() || apiKey.isNullOrBlank() || deviceId.isNullOrBlank() ||
            secret.isNullOrBlank() || ready != deviceId
        ) return null
        val rpcUrl = url.trim().trimEnd('/') + "/rest/v1/rpc/set_game_state_v2"
        return ServerConfig(rpcUrl, apiKey, deviceId, secret, 1)
    }
}

private const val FLUTTER_PREFS = "FlutterSharedPreferences"

/** Intervalo mínimo entre logs de una misma clave. */
private const val LOG_RATE_LIMIT_MS = 60_000L

private const val RETRY_BUDGET_MS = 15_000L
