/*
 * Unit tests that check small library parts by what they output: a JSON value writer fed per-class
 * converters and adapters, a key view that edits its backing store, a backend response value type,
 * a tracker used for bounds, saved-state registration and a run queue, a minimum-state lifecycle
 * tracker, a suspend runner that collects failures, and a random ID generator. Each test builds
 * its subject directly, sets public fields where the subject needs them, and asserts on the
 * results. The only things the tests share are the two encoders passed to the JSON writer.
 */
package unnamed

import java.io.BufferedWriter
import java.io.StringWriter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryPartsTest {
    /**
     * A single constant is enough to check that an enum is written by its name.
     */
    enum class Color { RED }

    /**
     * y is nullable so one Point can test both writing a null field and dropping it.
     */
    class Point(val x: Int, val y: Int?)

    /**
     * Registered in the adapter map; the cast throws for any value that is not a String.
     */
    private val strings = TypeAdapter { v, w -> w.writeString(v as String) }
    /**
     * x goes through the int-specific call and y through the general field call, which is where a
     * null y is either written or dropped.
     */
    private val points = Converter { v, w ->
        w.writeIntField(FieldKey("x"), (v as Point).x)
        w.writeField(FieldKey("y"), v.y)
    }

    /**
     * Builds a fresh writer for every call, so no output carries over between assertions.
     */
    private fun json(value: Any?, ignoreNulls: Boolean = false): String {
        val out = StringWriter()
        // Arguments in order: the target writer, converters by class, adapters by class, the
        // fallback converter for all other values, and the null-dropping flag.
        val writer = JsonValueWriter(
            BufferedWriter(out), hashMapOf(Point::class.java to points), hashMapOf(String::class.java to strings),
            DefaultConverter(), ignoreNulls)
        writer.writeValue(value)
        // BufferedWriter keeps characters until it is flushed, so reading out before this could
        // miss them.
        writer.jsonWriter.flush()
        return out.toString()
    }

    @Test
    fun jsonWritesValuesArraysCollectionsMapsEncodersAndEnums() {
        // One list covers the main branches: int and Object arrays become JSON arrays, a byte
        // array becomes a Base64 string, a set inside a map becomes an array, and the enum becomes
        // its name.
        assertEquals(
            """[1,null,"a",[1,2],"AQID",[2.5,null],{"k":[3]},"RED"]""",
            json(listOf(1, null, "a", intArrayOf(1, 2), byteArrayOf(1, 2, 3), arrayOf(2.5, null), mapOf("k" to setOf(3)), Color.RED)))
        assertEquals("""[{"x":1,"y":null}]""", json(listOf(Point(1, null))))
        // With ignoreNulls set, the null y field is left out and only x remains.
        assertEquals("""[{"x":1}]""", json(listOf(Point(1, null)), ignoreNulls = true))
        // A map key that is not a String, and a class with no encoder, are refused.
        assertThrows(EncodingException::class.java) { json(mapOf(1 to "a")) }
        assertThrows(EncodingException::class.java) { json(listOf(Any())) }
    }

    @Test
    fun keyViewWritesThroughToTheStore() {
        val store = IndexedStore()
        // Five keys with values 0 to 4.
        listOf("a", "b", "c", "d", "e").forEachIndexed { i, k -> store.put(k, i) }
        val keys = MapKeyCollection(store)
        assertTrue(keys.contains("b"))
        // remove answers true only when the key was present, so the repeat answers false.
        assertTrue(keys.remove("b"))
        assertFalse(keys.remove("b"))
        assertFalse(keys.contains("b"))
        assertTrue(keys.removeAll(listOf("a", "c")))
        // The surviving keys iterate in the order they were inserted.
        assertEquals(listOf("d", "e"), keys.iterator().asSequence().toList())
        // retainAll answers true only when it removed something, so the repeat answers false.
        assertTrue(keys.retainAll(listOf("e")))
        assertFalse(keys.retainAll(listOf("e")))
        assertArrayEquals(arrayOf<Any?>("e"), keys.toArray())
        // Per the Collection.toArray(T[]) contract, a longer array is reused and the slot after
        // the last element is set to null, so "y" becomes null.
        assertArrayEquals(arrayOf<Any?>("e", null), keys.toArray(arrayOf<Any?>("x", "y")))
        // A key view has no value to pair with a new key, so add is refused.
        assertThrows(UnsupportedOperationException::class.java) { keys.add("f") }
        keys.clear()
        assertTrue(keys.isEmpty())
        // Clearing the view empties the store itself.
        assertEquals(0, store.size)
    }

    @Test
    fun backendResponseComparesHashesAndNamesItsStatus() {
        val ok = BackendResponse(5L, "id", 1)
        assertEquals(BackendResponse(5L, "id", 1), ok)
        assertEquals(BackendResponse(5L, "id", 1).hashCode(), ok.hashCode())
        // Equality covers every field, so a different status or a null ID makes the objects
        // unequal.
        assertNotEquals(BackendResponse(5L, "id", 2), ok)
        assertNotEquals(BackendResponse(5L, null, 1), ok)
        assertEquals("BackendResponse{status=OK, nextRequestWaitMillis=5, updatedPseudonymousId=id}", ok.toString())
        // The status name sits between the first '=' and the next comma of toString; status 5
        // prints as the text null.
        assertEquals(
            listOf("TRANSIENT_ERROR", "FATAL_ERROR", "INVALID_PAYLOAD", "null"),
            (2..5).map { BackendResponse(0L, null, it).toString().substringAfter("=").substringBefore(",") })
        // Status 0 is expected to fail construction.
        assertThrows(NullPointerException::class.java) { BackendResponse(0L, null, 0) }
    }

    @Test
    fun roomStateTrackerProjectsBoundsRegistersOnceAndDrainsInOrder() {
        val bounds = RoomStateTracker()
        // A 16-element array with 1.0 at indexes 0 and 5 and 2.0 at index 15. The expected 2.0 and
        // -3.0 are 4.0 and -6.0 divided by that 2.0, and they land at indexes 1 and 2 of extra.
        bounds.state = DoubleArray(16).also { it[0] = 1.0; it[5] = 1.0; it[15] = 2.0 }
        bounds.extra = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        bounds.updateBounds(4.0, -6.0)
        assertArrayEquals(doubleArrayOf(0.0, 2.0, -3.0, 0.0), bounds.extra as DoubleArray, 0.0)

        val lifecycle = Lifecycle()
        val owner = ComponentOwner { lifecycle }
        val controller = SavedStateRegistryController()
        val first = RoomStateTracker().apply { state = owner; extra = controller }
        first.registerRestarter()
        // Registration adds two observers in this order and marks both the controller and the
        // tracker attached.
        assertEquals(listOf(RestartRunnable::class.java, Recreator::class.java), lifecycle.observers.map { it.javaClass })
        assertTrue(controller.attached && first.attached)
        val again = RoomStateTracker().apply { state = owner; extra = controller }
        assertEquals("SavedStateRegistry was already attached.",
            assertThrows(IllegalStateException::class.java) { again.registerRestarter() }.message)
        // Once the lifecycle has left its initial state, registration fails even with a fresh
        // controller.
        lifecycle.currentState = LifecycleState.CREATED
        assertThrows(IllegalStateException::class.java) {
            RoomStateTracker().apply { state = owner; extra = SavedStateRegistryController() }.registerRestarter()
        }

        val queue = RoomStateTracker().apply { state = Any() }
        val ran = ArrayList<Int>()
        // Draining an empty queue must do nothing and must not throw.
        queue.drain(DispatchContext())
        // A task enqueued during a drain runs in that same drain, after the tasks queued before
        // it, so the order is 1, 2, 3.
        queue.enqueue { ran.add(1); queue.enqueue { ran.add(3) } }
        queue.enqueue { ran.add(2) }
        queue.drain(DispatchContext())
        assertEquals(listOf(1, 2, 3), ran)
        assertFalse(queue.attached)
    }

    @Test
    fun minTrackerHoldsTheLowerStateWhileDispatching() {
        val tracker = MinTracker()
        var seen: LifecycleState? = null
        tracker.minimum = LifecycleState.CREATED
        // The delegate reads minimum while the event is dispatched, so seen records the value in
        // force during handling.
        tracker.delegate = EventDispatcher { _, _ -> seen = tracker.minimum }
        // ON_RESUME ends with the minimum at RESUMED, but the lower CREATED is held while the
        // delegate runs.
        tracker.accumulate(object : LifecycleOwner {}, LifecycleEvent.ON_RESUME)
        assertEquals(LifecycleState.CREATED, seen)
        assertEquals(LifecycleState.RESUMED, tracker.minimum)
    }

    @Test
    fun runAllSuspendRunsEveryBlockAndRethrowsTheFirstFailure() {
        val ran = ArrayList<Any?>()
        // Records each argument and throws for every argument except 1.
        val failing = SuspendFunctionImpl { cb ->
            ran.add(cb)
            if (cb != 1) throw IllegalStateException("cb $cb")
        }
        val thrown = assertThrows(IllegalStateException::class.java) {
            // Every block runs even after a failure; the first failure is thrown and later ones
            // are attached to it as suppressed.
            runBlocking { SuspendInvokeUtils.runAllSuspend(listOf(1, 2, 3), failing) }
        }
        assertEquals(listOf(1, 2, 3), ran)
        assertEquals("cb 2", thrown.message)
        assertEquals(listOf("cb 3"), thrown.suppressed.map { it.message })
        // An empty list must complete without calling the block or throwing.
        runBlocking { SuspendInvokeUtils.runAllSuspend(emptyList<Any>(), failing) }
    }

    @Test
    fun randomIdsAreUrlSafeWithTheFlagBits() {
        val ids = List(50) { RandomIdGenerator.newRandomId() }
        // Fifty IDs with no repeats among them.
        assertEquals(50, ids.toSet().size)
        for (id in ids) {
            // 22 characters is the unpadded Base64 length of 16 bytes: 128 bits at 6 bits per
            // character rounds up to 22.
            assertTrue(id, Regex("[A-Za-z0-9_-]{22}").matches(id))
            // The first byte is 0111xxxx, so the first character's six bits are 0111xx: 'c' to 'f'.
            assertTrue(id, id[0] in 'c'..'f')
        }
    }
}
