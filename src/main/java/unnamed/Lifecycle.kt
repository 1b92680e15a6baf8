package unnamed

// The lifecycle types of MinTracker and RoomStateTracker (registerRestarter, enqueue/drain).

/** Ordered from lowest to highest, so compareTo tells which state is lower. */
enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

enum class LifecycleEvent(private val target: LifecycleState) {
    ON_CREATE(LifecycleState.CREATED),
    ON_START(LifecycleState.STARTED),
    ON_RESUME(LifecycleState.RESUMED),
    ON_PAUSE(LifecycleState.STARTED),
    ON_STOP(LifecycleState.CREATED),
    ON_DESTROY(LifecycleState.DESTROYED);

    /** The state an owner is in right after this event. */
    fun targetState(): LifecycleState = target
}

interface LifecycleOwner

fun interface EventDispatcher {
    fun dispatch(owner: LifecycleOwner?, event: LifecycleEvent)
}

/** An owner's lifecycle: its current state and the observers added to it. */
class Lifecycle {
    var currentState = LifecycleState.INITIALIZED
    val observers = ArrayList<Any>()

    fun addObserver(observer: Any) {
        observers.add(observer)
    }
}

fun interface ComponentOwner {
    fun lifecycle(): Lifecycle
}

class RestartRunnable(val kind: Int, val owner: ComponentOwner)

class Recreator(val controller: SavedStateRegistryController)

class SavedStateRegistryController {
    var attached = false
}

fun fail(message: String) {
    throw IllegalStateException(message)
}

fun interface PendingCall {
    fun dispatch(context: DispatchContext)
}

class DispatchContext
