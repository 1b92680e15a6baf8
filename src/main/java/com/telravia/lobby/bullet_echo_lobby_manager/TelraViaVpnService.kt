/*
 * Runs a local VPN whose native engine reports the game's network sessions, and turns those
 * reports into the published phases "sin_dato", "lobby", "partida" or "no_disponible". Native
 * callbacks in onSession are posted to one worker Handler, where open game-port sessions go into
 * the tracker's lastSeen map and each change is evaluated into a GamePhase. A periodic sweep and a
 * one-shot grace timer re-evaluate the phase when no callbacks arrive, and the sweep also runs a
 * health check that can shut the service down. onStartCommand resets the tracker and starts the
 * engine thread; detenerMotor undoes all of it, and the companion fields expose the running
 * instance and reporter to other classes.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.RejectedExecutionException
import unnamed.ForegroundCompat
import unnamed.GamePhase
import unnamed.HealthGuard
import unnamed.LobbyNotifications
import unnamed.LobbyStateTracker
import unnamed.NotificationHelper
import unnamed.PhaseReporterHolder
import unnamed.SessionKey
import unnamed.SupabaseStateReporter

/**
 * Bullet Echo Lobby Manager VPN Service.
 *
 * Runs the netguard engine on a local TUN and follows the game's sessions
 * to tell lobby from match.
 */
class TelraViaVpnService : VpnService() {

    /**
     * Blocks the calling thread for the life of the engine, which is why onStartCommand calls it
     * on its own thread; the engine is given the game's UID as a filter.
     */
    private external fun jniStart(tunFd: Int, uidFiltro: Int, debug: Boolean)
    private external fun jniStop()
    /**
     * Counters read by revisarSalud, which uses indices 0 through 5 and ignores arrays shorter
     * than six.
     */
    private external fun jniStats(): LongArray

    private var tunFd: ParcelFileDescriptor? = null
    private var engineThread: Thread? = null
    private var gameReporter: SupabaseStateReporter? = null
    private lateinit var worker: HandlerThread
    lateinit var handler: Handler
    /**
     * Volatile because detenerMotor can set it from a thread other than the worker, and the posted
     * tasks check it first so that nothing queued keeps running after a stop.
     */
    @Volatile var stopped = false

    private var ultimoCierreLimpio = false
    private var ultimoCierreMs: Long = 0L

    private var uidJuego: Int = -1
    private val logLast = HashMap<String, Long>()

    // Business logic state machine. It will be fully initialized in onCreate.
    lateinit var stateMachine: LobbyStateTracker

    // Min-interval guard for high-frequency native logs.
    fun logLimited(key: String, priority: Int, msg: String) {
        // Only the timestamp map is updated: a call for a key whose last accepted call was under
        // LOG_LIMIT_MS ago returns early. For example, calls at 0 ms and 30000 ms store only 0,
        // and a call at 61000 ms is accepted.
        val now = SystemClock.elapsedRealtime()
        val last = logLast[key]
        if (last != null && now - last < LOG_LIMIT_MS) return
        logLast[key] = now
    }

    /** Session open/close event from the native engine. */
    fun onSession(version: Int, protocol: Int, saddr: String, sport: Int,
                  daddr: String, dport: Int, uid: Int, open: Boolean, tipoCierre: Int) {
        // Every tracker mutation runs on the worker looper, so the engine's callback thread never
        // touches lastSeen directly.
        handler.post {
            if (stopped) return@post
            try {
                // Meta server connection: only moves SIN_DATO to LOBBY.
                if (open && protocol == TCP_PROTOCOL && dport == META_PORT) {
                    var transition: GamePhase? = null
                    // The meta connection only counts as lobby evidence while nothing has been
                    // seen yet; once game sessions exist or a phase is set, it leaves the state
                    // alone.
                    if (stateMachine.state == GamePhase.SIN_DATO && stateMachine.lastSeen.isEmpty()) {
                        if (GamePhase.LOBBY != stateMachine.state) {
                            stateMachine.state = GamePhase.LOBBY
                            transition = GamePhase.LOBBY
                        }
                    }
                    if (transition != null) {
                        ultimoCierreMs = 0L
                        emitirEstado(transition)
                    }
                    return@post // meta connection does not populate the tracker
                }

                if (dport != GAME_PORT) return@post

                // Only the fields passed to SessionKey separate sessions, so a repeated open with
                // the same key keeps the first timestamp via putIfAbsent.
                val k = SessionKey(saddr, version, sport, daddr, dport)
                // tipoCierre 1 = clean close
                val esCierreLimpio = !open && tipoCierre == 1
                val tamAntes = stateMachine.lastSeen.size
                val transition = if (open) {
                    stateMachine.lastSeen.putIfAbsent(k, stateMachine.clock())
                    stateMachine.evaluate(stateMachine.clock())
                } else {
                    val sesiones = stateMachine.lastSeen
                    // The timeout changes only when this close removed the last tracked session. A
                    // clean close gives a 1000 ms window and any other close gives 5000 ms, so a
                    // clean exit from a match is confirmed sooner.
                    if (sesiones.remove(k) != null && sesiones.isEmpty()) {
                        stateMachine.timeoutMillis = if (esCierreLimpio) 1000L else 5000L
                    }
                    stateMachine.evaluate(stateMachine.clock())
                }
                // The close time is recorded only when a session was actually removed, so closes
                // for unknown keys leave these fields as they were.
                if (!open && stateMachine.lastSeen.size < tamAntes) {
                    ultimoCierreMs = SystemClock.elapsedRealtime()
                    ultimoCierreLimpio = esCierreLimpio
                }

                transition?.let { emitirEstado(it) }
                // Runs after every game-port event, so the grace timer is armed when the map has
                // just emptied and cancelled when a new session refills it.
                programarGracia()
            } catch (e: Exception) {
                logLimited("onSession", Log.WARN, "onSession falló: ${e.message}")
            }
        }
    }

    // Grace timer that re-evaluates the state once the session map stays empty.
    private var graceArmada = false
    /**
     * Clears the armed flag first, so that the programarGracia call below can re-arm the timer if
     * the tracker is still empty after prune.
     */
    private val graceRunnable = Runnable {
        graceArmada = false
        if (stopped) return@Runnable
        try {
            stateMachine.prune()?.let { emitirEstado(it) }
            programarGracia()
        } catch (e: Exception) {
            logLimited("grace", Log.WARN, "gracia fallo: ${e.message}")
        }
    }

    fun programarGracia() {
        // Calculate remaining time for grace period
        val remaining = if (stateMachine.emptySince == Long.MIN_VALUE) null else {
            // For example, emptySince 10000, timeoutMillis 1000 and clock 10400 give 600 ms
            // remaining; a clock of 11500 gives 0, which is then posted as 1 ms.
            val elapsedSinceEmpty = stateMachine.clock() - stateMachine.emptySince
            (stateMachine.timeoutMillis - elapsedSinceEmpty).coerceAtLeast(0L)
        }

        if (remaining == null) {
            handler.removeCallbacks(graceRunnable)
            graceArmada = false
            return
        }

        // At most one grace post is pending at a time; later calls while it is armed do not move
        // it earlier or later.
        if (graceArmada) return
        graceArmada = true
        handler.postDelayed(graceRunnable, remaining.coerceAtLeast(1L))
    }

    private val sweepRunnable = object : Runnable {
        override fun run() {
            if (stopped) return
            // A true result means the health check has already stopped the service, so this run
            // does not re-evaluate or reschedule.
            if (revisarSalud()) return
            val changed = stateMachine.evaluate(stateMachine.clock())
            if (changed != null) {
                emitirEstado(changed)
            }
            programarGracia() // re-evaluate grace period after sweep
            // The sweep reschedules itself every SWEEP_MS until stopped is set, and onStartCommand
            // posts its first run.
            if (!stopped) handler.postDelayed(this, SWEEP_MS)
        }
    }

    // Stops the VPN when packets keep being read but no real replies come back.
    fun revisarSalud(): Boolean {
        val guard = healthGuard ?: return false
        val stats = try {
            jniStats()
        } catch (_: Throwable) {
            return false
        }
        if (stats.size < 6) return false
        logLimited("stats", Log.INFO,
            "reenvio: leidos=" + stats[0] + "pkts/" + stats[1] + "B escritos=" + stats[2] + "pkts/" + stats[3] +
                "B respuestasReales=" + stats[5] + " errEscritura=" + stats[4])
        val now = stateMachine.clock()
        // Any tracked session at least 25000 ms old marks the window as having real traffic, which
        // prevents a stop at the end of that window.
        val sesionLarga = stateMachine.lastSeen.values.any { now - it >= 25000L }
        val leidos = stats[0]
        val respuestas = stats[5]
        if (sesionLarga) {
            guard.sawLongSession = true
        }
        val ahora = guard.clock()
        // The first call only records a baseline, so the earliest possible stop comes one full
        // 15000 ms window later.
        if (!guard.armed) {
            guard.armed = true
            guard.lastCheckMs = ahora
            guard.lastRead = leidos
            guard.lastReplies = respuestas
            return false
        }
        if (ahora - guard.lastCheckMs >= 15000L) {
            val deltaLeidos = leidos - guard.lastRead
            val deltaRespuestas = respuestas - guard.lastReplies
            val huboSesionLarga = guard.sawLongSession
            guard.lastCheckMs = ahora
            guard.lastRead = leidos
            guard.lastReplies = respuestas
            guard.sawLongSession = false
            // For example, reads going from 100 to 130 (delta 30) while replies stay at 42 (delta
            // 0), with no long session in the window, stops the engine and publishes
            // "no_disponible".
            if (!huboSesionLarga && deltaLeidos >= 10L && deltaRespuestas <= 0L) {
                detenerMotor()
                publicar("no_disponible")
                stopSelf()
                return true
            }
        }
        return false
    }

    /**
     * Any network with VPN transport counts, the active one first. While this service is running
     * the result is false, because its own tunnel would also match.
     */
    fun isOtherVpnActive(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val activa = manager.getNetworkCapabilities(manager.activeNetwork)
        if (activa != null && activa.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return !isRunning
        }
        for (network in manager.allNetworks) {
            val caps = manager.getNetworkCapabilities(network)
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return !isRunning
            }
        }
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val enPrimerPlano = intent?.getBooleanExtra(EXTRA_FOREGROUND, false) ?: false
        // Without the foreground extra, the service leaves the foreground while
        // ClipboardWatchService is running and becomes foreground otherwise. With the extra, it
        // always becomes foreground.
        if (!enPrimerPlano) {
            if (ClipboardWatchService.running) {
                if (foregroundStarted) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    foregroundStarted = false
                }
            } else {
                startAsForeground()
            }
        } else {
            startAsForeground()
        }

        crearReporter()

        // Resolve the game's UID.
        val pm = packageManager
        val resolved = try {
            pm.getPackageUid(GAME_PKG, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // Without the game's UID the engine has nothing to filter on, so the service reports
            // "no_disponible" and asks not to be restarted.
            publicar("no_disponible"); stopSelf(); return START_NOT_STICKY
        }

        uidJuego = resolved

        val builder = Builder()
            .setSession("Bullet Echo Lobby")
            .addAddress("10.1.10.1", 32)
            .addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 64)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .setMtu(10000)
        // Keeps this app's own traffic out of the tunnel; an exception here is ignored and setup
        // continues without the exclusion.
        try {
            builder.addDisallowedApplication(packageName)
        } catch (_: PackageManager.NameNotFoundException) {
        }

        val fd = try {
            builder.establish()
        } catch (_: Exception) {
            null
        }
        // establish() gives null, for example when VPN permission is missing, and an exception
        // becomes null too, so both cases end the start the same way.
        if (fd == null) {
            publicar("no_disponible")
            stopSelf()
            return START_NOT_STICKY
        }
        // A start while the engine runs stops that engine, closes its TUN and drops its sweep and
        // grace posts before the new engine takes over.
        if (engineThread != null) {
            try { jniStop() } catch (_: Throwable) {}
            try { engineThread?.join(1000) } catch (_: InterruptedException) {}
            try { tunFd?.close() } catch (_: Exception) {}
            handler.removeCallbacks(sweepRunnable)
            handler.removeCallbacks(graceRunnable)
        }
        tunFd = fd

        // Reset state and start engine.
        isRunning = true
        LobbyNotifications.actualizarCaptura(this)
        // stopped is cleared only after the previous engine and its posts are gone, so queued
        // callbacks from the old run still see the stop.
        stopped = false

        // The same reset that detenerMotor performs, so every new engine starts from SIN_DATO with
        // an empty map and the 5000 ms timeout.
        stateMachine.lastSeen.clear()
        stateMachine.emptySince = Long.MIN_VALUE
        stateMachine.timeoutMillis = 5000L
        stateMachine.state = GamePhase.SIN_DATO
        stateMachine.removedCount = 0

        graceArmada = false
        // A new guard each start means the health check re-arms and takes a fresh baseline for
        // this engine.
        healthGuard = HealthGuard { SystemClock.elapsedRealtime() }

        publicar("sin_dato")
        val t = Thread({
            try {
                jniStart(fd.fd, uidJuego, false)
            } catch (_: Throwable) {
                // The catch covers only a throw from jniStart; a normal return publishes nothing.
                publicar("no_disponible")
            }
        }, "GameStateVpnEngine")
        t.start()
        engineThread = t
        handler.postDelayed(sweepRunnable, SWEEP_MS)
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // The handler must exist before crearReporter, because the reporter is built with it and
        // posts its first task on it.
        worker = HandlerThread("GameStateVpnWorker").also { it.start() }
        handler = Handler(worker.looper)
        stateMachine = LobbyStateTracker { SystemClock.elapsedRealtime() }
        instance = this
        crearReporter()
    }

    override fun onDestroy() {
        instance = null
        detenerMotor()
        // detenerMotor runs first so that it can still use the handler before the worker looper
        // quits.
        if (::worker.isInitialized) worker.quitSafely()
        super.onDestroy()
    }

    override fun onRevoke() { detenerMotor(); publicar("no_disponible"); stopSelf(); super.onRevoke() }

    private var healthGuard: HealthGuard? = null

    private fun crearReporter() {
        // Only one reporter exists at a time; the call from onStartCommand after onCreate does
        // nothing unless detenerMotor has cleared it.
        if (gameReporter != null) return
        val nuevo = SupabaseStateReporter(applicationContext, handler)
        if (!nuevo.running && !nuevo.paused) {
            nuevo.running = true
            // The reporter's first action runs 5000 ms after creation, on the worker handler.
            handler.postDelayed(nuevo.actionTask, 5000L)
        }
        reporter = nuevo
        gameReporter = nuevo
    }

    private fun detenerMotor() {
        stopped = true
        reporter = null
        val actual = gameReporter
        if (actual != null) {
            val executor = actual.executor
            // The closing snapshot is sent only once per reporter: setting paused first makes a
            // second stop skip this block. The send is queued before shutdown so that it is
            // already submitted.
            if (!actual.paused) {
                actual.paused = true
                actual.handler.removeCallbacks(actual.actionTask)
                val snapshot = actual.snapshot()
                if (snapshot != null) {
                    try {
                        executor.execute { actual.enviarCierre(snapshot) }
                    } catch (_: RejectedExecutionException) {
                    }
                }
                executor.shutdown()
            }
        }
        gameReporter = null
        if (::handler.isInitialized) {
            // This call already removes the sweep and grace runnables; the two explicit removals
            // after it repeat that.
            handler.removeCallbacksAndMessages(null) // cancel everything queued on the worker
            handler.removeCallbacks(sweepRunnable)
            handler.removeCallbacks(graceRunnable)
        }
        graceArmada = false
        if (::stateMachine.isInitialized) {
            stateMachine.lastSeen.clear()
            stateMachine.emptySince = Long.MIN_VALUE
            stateMachine.timeoutMillis = 5000L
            stateMachine.state = GamePhase.SIN_DATO
            stateMachine.removedCount = 0
        }

        // The engine is stopped before its TUN descriptor is closed, and the join waits at most
        // 1000 ms for the engine thread to return.
        try { jniStop() } catch (_: Throwable) {}
        try { engineThread?.join(1000) } catch (_: InterruptedException) {}
        engineThread = null
        try { tunFd?.close() } catch (_: Exception) {}
        tunFd = null
        isRunning = false
        LobbyNotifications.actualizarCaptura(this)
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    fun emitirEstado(estado: GamePhase) {
        // Every phase other than SIN_DATO and LOBBY is published as "partida".
        when (estado) {
            GamePhase.SIN_DATO -> publicar("sin_dato")
            GamePhase.LOBBY -> publicar("lobby")
            else -> publicar("partida")
        }
    }

    private fun publicar(estado: String) {
        MainActivity.publicar(estado)
        gameReporter?.enviarIncluido(estado)
        try {
            // "sin_dato" and "no_disponible" both map to null, so switching between those two does
            // not trigger incluirEstado; only a change of the mapped key does.
            val clave = when (estado) { "lobby" -> "lobby"; "partida" -> "partida"; else -> null }
            val igual = clave == PhaseReporterHolder.phase
            PhaseReporterHolder.phase = clave
            if (!igual) {
                PhaseReporterHolder.instance?.incluirEstado()
            }
        } catch (_: Throwable) {}
    }

    private var foregroundStarted = false

    private fun startAsForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.noop()
            nm.createNotificationChannel(NotificationHelper.createVpnChannel(getString(R.string.channel_vpn_name)))
        }
        val notif = buildVpnNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.iniciar(this, notif)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        foregroundStarted = true
    }

    private fun buildVpnNotification(): Notification {
        // The running state of ClipboardWatchService is passed in, so the notification content
        // depends on whether that service is active.
        return LobbyNotifications.construirNotificacion(this, CHANNEL_ID, false, ClipboardWatchService.running, true)
    }

    /**
     * Unlike onRevoke, this also removes the foreground notification; the flag is reset so that a
     * later start posts it again.
     */
    fun apagar() {
        detenerMotor()
        stopForeground(STOP_FOREGROUND_REMOVE); foregroundStarted = false
        stopSelf()
    }

    companion object {
        const val CHANNEL_ID = "lobby_game_vpn_fgs"
        const val EXTRA_FOREGROUND = "foreground"
        const val GAME_PKG = "com.zeptolab.telravia.google"
        const val GAME_PORT = 7861
        const val LOG_LIMIT_MS = 60000L
        const val META_PORT = 7827
        const val NOTIF_ID = 7401
        const val SWEEP_MS = 5000L
        const val TAG = "GameStateVpn"
        private const val TCP_PROTOCOL = 6

        @JvmField @Volatile var instance: TelraViaVpnService? = null
        @JvmField @Volatile var isRunning: Boolean = false
        @JvmField @Volatile var reporter: SupabaseStateReporter? = null

        /**
         * Runs when the class is initialized, before any instance exists, so the native methods
         * are bound before onStartCommand calls them.
         */
        init { System.loadLibrary("netguard") }
    }
}
