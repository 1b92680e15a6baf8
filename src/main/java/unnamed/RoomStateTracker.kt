/*
 * Holds three loosely typed slots, state, attached and extra, which each method reads as different
 * types: a matrix and a bounds array, a lifecycle owner and a registry controller, a phase and an
 * exit timestamp, or a lock and a queue. A caller must store the matching types before calling a
 * method, since the casts are unchecked and a mismatch throws. enqueue and drain form a queue that
 * any thread may fill but only one thread drains at a time.
 */
package unnamed

import java.util.ArrayDeque

class RoomStateTracker {
    var state: Any? = null
    var attached = false
    var extra: Any? = null

    // Projects (x, y) through the 4x4 matrix in state and grows the bounds kept in extra.
    fun updateBounds(x: Double, y: Double) {
        var m = state as DoubleArray
        // With attached false the point is divided by the projective term; with attached true that
        // step is skipped. Example: m[3]=m[7]=0 and m[15]=2 halve both coordinates.
        val f = if (!attached) {
            val s = (m[3] * x) + (m[7] * y) + m[15]
            1.0 / s
        } else {
            1.0
        }
        val ax = ((m[0] * x) + (m[4] * y) + m[12]) * f
        val ay = ((m[1] * x) + (m[5] * y) + m[13]) * f
        m = extra as DoubleArray
        // extra is read as [minX, maxX, minY, maxY], and each axis moves either its minimum or its
        // maximum, never both.
        if (ax < m[0]) m[0] = ax else if (ax > m[1]) m[1] = ax
        if (ay < m[2]) m[2] = ay else if (ay > m[3]) m[3] = ay
    }
    fun registerRestarter() {
        val owner = state as ComponentOwner

        val lifecycle = owner.lifecycle()

        // This must run while the owner is still INITIALIZED. Later calls fail before any observer
        // is added.
        if (lifecycle.currentState != LifecycleState.INITIALIZED) {
            fail("Restarter must be created only during owner's initialization stage")
            return
        }

        lifecycle.addObserver(RestartRunnable(0, owner))

        val registryController = extra as SavedStateRegistryController
        if (!registryController.attached) {
            lifecycle.addObserver(Recreator(registryController))
            registryController.attached = true
            attached = true
            return
        }

        fail("SavedStateRegistry was already attached.")
    }
    // Leaving the game is only reported once it has lasted 3 s.
    fun resolveState(gameInfo: ReportFlags, currentPhase: String?, timestamp: Long): PhaseEvent {
        if (!gameInfo.reportable) {
            extra = null
            if (!attached) return ResultConstants.IDLE
            if (state == "fuera") return PhaseUpdate("fuera", timestamp)
            return PhaseUpdate(null, timestamp)
        }
        attached = true
        if (PhaseEvent.isActive(gameInfo)) {
            extra = null
            val ph = when (currentPhase) {
                "partida" -> "partida"
                "lobby" -> "lobby"
                else -> "en_juego"
            }
            state = ph
            return PhaseUpdate(ph, timestamp)
        }
        // extra holds the time the exit began, and it is reset whenever the game is active or not
        // reportable. Example: an exit first seen at 10000 gives THROTTLED at 12000 and fuera
        // stamped 10000 at 13000.
        var exitSince = extra as Long?
        if (exitSince == null) {
            exitSince = timestamp
            extra = timestamp
        }
        if (state == "fuera") return PhaseUpdate("fuera", exitSince)
        val elapsed = timestamp - exitSince
        if (elapsed < 3000L) return ResultConstants.THROTTLED
        state = "fuera"
        return PhaseUpdate("fuera", exitSince)
    }

    fun enqueue(entry: PendingCall) {
        val lock = state!!
        synchronized(lock) {
            if (extra == null) extra = ArrayDeque<PendingCall>()
            (extra as ArrayDeque<PendingCall>).add(entry)
        }
    }
    // Only one caller drains the queue at a time; attached marks a drain in progress.
    fun drain(context: DispatchContext) {
        val lock = state!!
        synchronized(lock) {
            // The call returns at once when no queue has been created yet or another drain is
            // running.
            if (extra == null || attached) return
            attached = true
        }
        while (true) {
            val entry = synchronized(lock) {
                val next = (extra as ArrayDeque<PendingCall>).poll()
                if (next == null) {
                    attached = false
                    return
                }
                next
            }
            // dispatch runs outside the lock, so enqueue can add entries meanwhile. attached is
            // cleared under the lock only when the queue is found empty.
            entry.dispatch(context)
        }
    }
}
