package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.sync.Mutex

/**
 * Our stand-in for the stdlib's internal ContinuationImpl: a resume runs invokeSuspend and, unless
 * that suspends again, hands its outcome on to completion.
 */
abstract class ContinuationImpl(private val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(result) }
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

class ResourceMonitor {
    var sessions = 0
}

/**
 * Guards its ResourceMonitor with a Mutex. Each call takes its caller's continuation and returns
 * its value or COROUTINE_SUSPENDED; its own continuation class resumes it at label.
 */
class MutexController {
    val mutex = Mutex()
    val monitor = ResourceMonitor()

    companion object {
        /** Waits for the mutex. */
        fun lockSuspend(controller: MutexController, continuation: ContinuationImpl?): Any? {
            val cont = if (continuation is MutexSuspendContinuation && continuation.label < 0) {
                continuation.also { it.label = it.label and Int.MAX_VALUE }
            } else {
                MutexSuspendContinuation(controller, continuation)
            }
            if (cont.label == 0) {
                cont.mutex = controller.mutex
                cont.label = 1
                val lock: suspend () -> Unit = { cont.mutex.lock() }
                if (lock.startCoroutineUninterceptedOrReturn(cont) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            } else {
                (cont.result as Result<*>).getOrThrow()
            }
            return Unit
        }

        /** Locks the mutex and counts one more session; gives its number with the mutex held. */
        fun sessionSuspend(controller: MutexController, continuation: ContinuationImpl?): Any? {
            val cont = if (continuation is SessionContinuation && continuation.label < 0) {
                continuation.also { it.label = it.label and Int.MAX_VALUE }
            } else {
                SessionContinuation(controller, continuation)
            }
            if (cont.label == 0) {
                cont.label = 1
                if (lockSuspend(controller, cont) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            } else {
                (cont.result as Result<*>).getOrThrow()
            }
            cont.state = ++controller.monitor.sessions
            return cont.state
        }

        /** Opens a session and gives the monitor; with hold the mutex stays locked for the caller. */
        fun resourceSuspend(controller: MutexController, hold: Boolean, continuation: Continuation<Any?>?): Any? {
            val cont = if (continuation is ResourceContinuation && continuation.label < 0) {
                continuation.also { it.label = it.label and Int.MAX_VALUE }
            } else {
                ResourceContinuation(controller, continuation)
            }
            if (cont.label == 0) {
                cont.flag = hold
                cont.label = 1
                if (sessionSuspend(controller, cont) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            } else {
                (cont.result as Result<*>).getOrThrow()
            }
            cont.resource = controller.monitor
            if (!cont.flag) controller.mutex.unlock()
            return cont.resource
        }
    }
}
