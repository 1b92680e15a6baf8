package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import unnamed.LobbyState.LOBBY
import unnamed.LobbyState.PARTIDA

class LobbyStateTrackerTest {
    private var ahora = 0L
    private val t = LobbyStateTracker { ahora }

    @Test
    fun partidaMientrasHayEntradasYLobbyTrasElTimeout() {
        // Empty outside PARTIDA: no change and no timer.
        assertNull(t.evaluate(0))
        assertEquals(Long.MIN_VALUE, t.emptySince)
        t.lastSeen["a"] = 0L
        assertEquals(PARTIDA, t.evaluate(0))
        assertNull(t.evaluate(1))
        t.lastSeen.clear()
        assertNull(t.evaluate(1000))
        // An entry in between clears the timer, so the empty spell is timed again from 3000.
        t.lastSeen["a"] = 2000L
        assertNull(t.evaluate(2000))
        t.lastSeen.clear()
        assertNull(t.evaluate(3000))
        assertNull(t.evaluate(7999))
        assertEquals(LOBBY, t.evaluate(8000))
        assertNull(t.evaluate(20000))
    }

    @Test
    fun podaLoQueLlevaMasDeDosHoras() {
        t.lastSeen["viejo"] = 0L
        t.lastSeen["justo"] = 1L
        t.evaluate(0)
        t.timeoutMillis = 1000L
        ahora = 7_200_001L
        assertNull(t.prune())
        assertEquals(1, t.removedCount)
        assertEquals(setOf("justo"), t.lastSeen.keys)
        assertEquals(1000L, t.timeoutMillis)
        // The pass that empties the registry restores the 5 s timeout and starts it at its own clock reading.
        ahora = 7_200_002L
        assertNull(t.prune())
        assertEquals(5000L, t.timeoutMillis)
        ahora += 4999L
        assertNull(t.prune())
        assertEquals(0, t.removedCount)
        ahora += 1L
        assertEquals(LOBBY, t.prune())
    }
}
