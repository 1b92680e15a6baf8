package unnamed

import android.content.Context
import android.graphics.Rect
import android.os.IBinder
import android.view.View
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow

// The smaller types that the library parts of the tree call.

/** A map over two arrays, keeping keys in insertion order. */
open class OrderedStore {
    @JvmField var size = 0
    private var keys = arrayOfNulls<Any>(4)
    private var values = arrayOfNulls<Any>(4)

    fun put(key: Any?, value: Any?) {
        val index = indexOf(key)
        if (index >= 0) {
            values[index] = value
            return
        }
        if (size == keys.size) {
            keys = keys.copyOf(size * 2)
            values = values.copyOf(size * 2)
        }
        keys[size] = key
        values[size] = value
        size++
    }

    fun indexOf(key: Any?): Int {
        for (i in 0 until size) if (keys[i] == key) return i
        return -1
    }

    fun keyAt(index: Int): Any? = keys[index]

    fun removeAt(index: Int) {
        System.arraycopy(keys, index + 1, keys, index, size - index - 1)
        System.arraycopy(values, index + 1, values, index, size - index - 1)
        size--
        keys[size] = null
        values[size] = null
    }

    fun clear() {
        keys.fill(null)
        values.fill(null)
        size = 0
    }

    fun isEmpty() = size == 0
}

class IndexedStore : OrderedStore()

/** Walks the store in index order; kind 1 gives the keys. */
class IndexedIterator(private val store: OrderedStore, kind: Int) : Iterator<Any?> {
    private var index = 0

    override fun hasNext() = index < store.size

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        return store.keyAt(index++)
    }
}

/** StatusOrdinalMap's table. */
object ErrorReporter {
    @JvmStatic
    fun newStatusArray(size: Int) = IntArray(size)
}

data class WindowBounds(val rect: Rect)

class WindowInsetsHolder

interface FragmentOwner

class LongTriple(val a: Long, val b: Long, val c: Long)

class RendererHolder {
    @JvmField var flutterRenderer: io.flutter.embedding.engine.renderer.FlutterRenderer? = null
}

class HoverBridgeHolder {
    @JvmField var bridge: io.flutter.view.AccessibilityBridge? = null
}

open class BaseHoverView(context: Context, a: Int, b: Int, c: Int) : View(context)

class MetricsItem

interface DataSource<T> {
    val data: Flow<T>

    suspend fun collect(getter: Function2<Any?, Any?, Any?>): T
}

/** Hands every call on to getter (kind 0, the only one constructed). */
class DelegatingTransform(
    val getter: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>?,
    kind: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = getter.invoke(p1, p2)
}

interface SuspendFunction

/** Runs action on each callback that runAllSuspend is given. */
class SuspendFunctionImpl(private val action: suspend (Any?) -> Any?) : SuspendFunction {
    fun invoke(enqueue: FilterInvokeSuspendLambda) = enqueue.invoke(action)
}

/** Puts one block per callback in queue, each running action on its callback. */
class FilterInvokeSuspendLambda(
    private val cbs: List<*>,
    private val queue: MutableList<suspend () -> Any?>,
    completion: Continuation<Any?>?,
) {
    fun invoke(action: suspend (Any?) -> Any?) {
        for (cb in cbs) queue.add { action(cb) }
    }
}

fun interface ProxyApi {
    fun removeReference(codec: Any, identifier: Long)
}

object ProxyCodes {
    /** The host's message codec; nothing here reads it. */
    @JvmField val codec = Any()
}

fun interface BinderProvider {
    fun getBinder(): IBinder
}

class InstanceRecord

/** Java cannot unbox a kotlin.Result: this gives the failure of a boxed one, or null. */
fun failureOf(result: Any?): Throwable? = (result as Result<*>).exceptionOrNull()
