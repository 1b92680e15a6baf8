/*
 * Runs TelraViaVpnService under Robolectric with the Builder shadowed, so establish hands back a
 * test file descriptor. The service is driven either by calling onSession or by writing raw
 * packets into a FIFO that its engine thread reads as the tun. States are read from MainActivity's
 * state stream or pendingState, from PhaseReporterHolder and from the reporter's gate. The engine
 * reads on its own thread, so those tests wait with hasta. Handler work is run by idling the
 * service's looper, whose fake time drives the delays.
 */
package com.telravia.lobby.bullet_echo_lobby_manager

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration.ofMillis
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import supabase.SupabaseStub
import unnamed.Answer
import unnamed.GamePhase
import unnamed.LinkBridge
import unnamed.MethodCall
import unnamed.PhaseReporterHolder

/** The Builder's parts that need Android's own system; [tun] is what establish gives (robolectric.properties sets it). */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject lateinit var b: VpnService.Builder
    @Implementation fun addAddress(a: String, p: Int) = b
    @Implementation fun addRoute(a: String, p: Int) = b
    @Implementation fun addDisallowedApplication(p: String) = b
    @Implementation fun establish() = tun
    /**
     * limpiar sets this back to null, so a FIFO from one test never reaches the next service.
     */
    companion object { @JvmField var tun: ParcelFileDescriptor? = null }
}

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val estados = mutableListOf<Any?>()

    @Before
    fun limpiar() {
        // These companion and holder fields are static and would carry one test's state into the
        // next.
        MainActivity.pendingState = null
        MainActivity.stateBridge = null
        TelraViaVpnService.isRunning = false
        TelraViaVpnService.instance = null
        TelraViaVpnService.reporter = null
        PhaseReporterHolder.phase = null
        PhaseReporterHolder.instance = null
        ClipboardWatchService.running = false
        TunBuilderShadow.tun = null
    }

    /**
     * Installs the game's package unless juego is false, then creates the service and delivers
     * start id 1.
     */
    private fun arrancar(juego: Boolean = true) = Robolectric.buildService(TelraViaVpnService::class.java, Intent()).also {
        if (juego) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = TelraViaVpnService.GAME_PKG })
    }.create().startCommand(0, 1)

    /** The VPN channel of a launched MainActivity, its state stream recorded in [estados]. */
    private fun canal(): (String) -> Any? {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.streams[MainActivity.STREAM_STATE]!!(LinkBridge { estados += it })
        return { m -> Answer().also { act.channels[MainActivity.CHANNELS[6]]!!.onMethodCall(MethodCall(m), it) }.got.single() }
    }

    private fun hasta(c: () -> Boolean) {
        val fin = System.nanoTime() + 5_000_000_000
        // Polls every 5 ms and fails once 5 s of real time have passed.
        while (!c()) { assertTrue(System.nanoTime() < fin); Thread.sleep(5) }
    }

    private fun ip(proto: Int, sport: Int = 0, dport: Int = 0, flags: Int = 2) = ByteArray(40).also {
        it[0] = 0x45; it[3] = 40; it[9] = proto.toByte(); it[12] = 127; it[15] = 1; it[16] = 127; it[19] = 1
        it[20] = (sport shr 8).toByte(); it[21] = sport.toByte(); it[22] = (dport shr 8).toByte(); it[23] = dport.toByte()
        it[33] = flags.toByte()
    }

    @Test
    fun sinJuegoNoDisponibleYSinNotificacionConLaCaptura() {
        // Without the game installed, the service still enters the foreground on its own channel,
        // publishes no_disponible and stops itself. A later start while capture runs leaves the
        // foreground.
        val s = arrancar(juego = false).get()
        assertEquals(TelraViaVpnService.CHANNEL_ID, shadowOf(s).lastForegroundNotification.channelId)
        assertEquals("no_disponible", MainActivity.pendingState)
        assertTrue(shadowOf(s).isStoppedBySelf)
        ClipboardWatchService.running = true
        s.onStartCommand(Intent(), 0, 2)
        assertTrue(shadowOf(s).isForegroundStopped)
    }

    @Test
    fun lobbyPartidaYVueltaAlLobby() {
        canal()
        val s = arrancar().get()
        val w = shadowOf(s.handler.looper)
        fun ses(dport: Int, open: Boolean, tipo: Int = 0, sport: Int = 5000) =
            s.onSession(4, 6, "127.0.0.1", sport, "127.0.0.1", dport, -1, open, tipo).also { w.idle() }
        fun ultimo(): Any? { shadowOf(Looper.getMainLooper()).idle(); return estados.last() }
        // A session to 7827 publishes lobby, and one to 7861 moves the phase to partida.
        ses(7827, true)
        assertEquals("lobby", ultimo())
        ses(7861, true)
        val t0 = SystemClock.elapsedRealtime()
        w.idleFor(ofMillis(2000))
        ses(7861, true)
        // Only the 7861 session is tracked, and reopening it 2 s later keeps its first-seen time
        // t0.
        assertEquals(listOf(t0), s.stateMachine.lastSeen.values.toList())
        assertEquals("partida", PhaseReporterHolder.phase)
        // A clean close of the last session: back to lobby after 1 s; a duplicate close and an unknown one change nothing.
        ses(7861, false, 1)
        ses(7861, false, 0)
        ses(7861, false, 0, 6000)
        // 999 ms is not enough; the state flips at exactly 1000 ms.
        w.idleFor(ofMillis(999))
        assertEquals("partida", ultimo())
        w.idleFor(ofMillis(1))
        assertEquals("lobby", ultimo())
        ses(7861, true)
        // A close whose last argument is 0 waits 5000 ms before lobby, against 1000 ms for the
        // close with 1 above.
        ses(7861, false, 0)
        w.idleFor(ofMillis(4999))
        assertEquals("partida", ultimo())
        w.idleFor(ofMillis(1))
        ultimo()
        // The stream first got no_disponible, then each change once.
        assertEquals(listOf("no_disponible", "lobby", "partida", "lobby", "partida", "lobby"), estados)
        assertEquals("lobby", PhaseReporterHolder.phase)
        // The phase reporter's gate holds the last phase as the value to send.
        assertEquals("lobby", TelraViaVpnService.reporter!!.retryQueue.currentKey)
    }

    @Test
    fun saludDetieneElMotorQueLeeSinRespuestas() {
        val fifo = File(app.cacheDir, "tun").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        TunBuilderShadow.tun = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
        val s = arrancar().get()
        val w = shadowOf(s.handler.looper)
        val o = RandomAccessFile(fifo, "rw")
        // Ten ICMP packets (protocol 1) raise the read count without any reply, and the extra
        // packets drive the sessions.
        fun leer(vararg extra: ByteArray) { repeat(10) { o.write(ip(1)) }; extra.forEach(o::write) }
        // Read before the first check, which only takes the baseline: the first window reads nothing new.
        leer(ip(6, 5000, 7861))
        hasta { s.stateMachine.state == GamePhase.PARTIDA }
        w.idleFor(ofMillis(20000))
        // A session open 25 s or more in the window keeps the engine running.
        leer(ip(6, 5001, 7861))
        hasta { s.stateMachine.lastSeen.size == 2 }
        w.idleFor(ofMillis(15000))
        assertTrue(TelraViaVpnService.isRunning)
        // With both sessions closed, the next window has reads, no replies and no long session.
        // The check therefore stops the engine, publishes no_disponible and clears the phase.
        leer(ip(6, 5000, 7861, 1), ip(6, 5001, 7861, 1))
        hasta { s.stateMachine.lastSeen.isEmpty() }
        w.idleFor(ofMillis(15000))
        assertFalse(TelraViaVpnService.isRunning)
        assertEquals("no_disponible", MainActivity.pendingState)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertNull(PhaseReporterHolder.phase)
        o.close()
    }

    @Test
    fun otroArranqueDetieneElMotorAnteriorYCierraSuTun() {
        // FIFOs opened for reading and writing, so only a stop ends an engine.
        val (primero, segundo) = listOf("tun1", "tun2").map {
            val f = File(app.cacheDir, it).also { f -> ProcessBuilder("mkfifo", f.path).start().waitFor() }
            ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
        }
        TunBuilderShadow.tun = primero
        val c = arrancar()
        // The first engine is reading before the second start.
        RandomAccessFile(File(app.cacheDir, "tun1"), "rw").use { it.write(ip(6, 5000, 7861)) }
        hasta { c.get().stateMachine.lastSeen.isNotEmpty() }
        TunBuilderShadow.tun = segundo
        c.startCommand(0, 2)
        // Waits until a single engine thread is left, then checks that the first tun was closed.
        hasta { Thread.getAllStackTraces().keys.count { it.name == "GameStateVpnEngine" } == 1 }
        assertFalse(primero.fileDescriptor.valid())
        c.destroy()
    }

    @Test
    fun canalVpn() {
        val llamar = canal()
        // A null prepare result means consent is already given, so prepareVpn starts the service
        // in foreground mode at once.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, llamar("prepareVpn"))
        assertEquals(true, shadowOf(app).nextStartedService.getBooleanExtra("foreground", false))
        ClipboardWatchService.running = true
        // With capture running, startVpn starts the service without foreground and leaves the
        // notification to capture.
        assertEquals(true, llamar("startVpn"))
        assertEquals(false, shadowOf(app).nextStartedService.getBooleanExtra("foreground", true))
        assertEquals(false, llamar("isOtherVpnActive"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        // A VPN transport on the active network counts as another VPN only while this service is
        // not running.
        assertEquals(true, llamar("isOtherVpnActive"))
        TelraViaVpnService.isRunning = true
        assertEquals(false, llamar("isOtherVpnActive"))
        assertEquals(true, llamar("isVpnActive"))
    }

    @Test
    fun stopVpnEnviaElCierreUnaVez() {
        // The stub accepts key k for device d with secret s, and the prefs point the reporter at
        // it.
        val stub = SupabaseStub("k").apply { addDevice("d", "s"); start() }
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.supabase_url", stub.url())
            .putString("flutter.supabase_key", "k").putString("flutter.device_id", "d")
            .putString("flutter.device_secret", "s").putString("flutter.device_secret_ready", "d").commit()
        val llamar = canal()
        val c = arrancar()
        val s = c.get()
        s.onSession(4, 17, "127.0.0.1", 5000, "127.0.0.1", 7861, -1, true, 0)
        hasta { stub.state("d") == "partida" }
        val rep = TelraViaVpnService.reporter!!
        assertEquals(true, llamar("resendGameState"))
        // resendGameState adds a send even though the phase has not changed.
        hasta { stub.calls() == 3 }
        assertEquals(true, llamar("stopVpn"))
        // stopVpn ends the reporter's executor, and waiting for it lets the final send land before
        // destroy.
        assertTrue(rep.executor.awaitTermination(5, SECONDS))
        c.destroy()
        // destroy after stopVpn adds no second closing send: four calls in all, the last storing
        // no_disponible.
        assertEquals(4, stub.calls())
        assertEquals("no_disponible", stub.state("d"))
        assertNull(TelraViaVpnService.reporter)
        assertEquals(GamePhase.SIN_DATO, s.stateMachine.state)
        assertTrue(s.stateMachine.lastSeen.isEmpty())
        stub.stop()
    }
}
