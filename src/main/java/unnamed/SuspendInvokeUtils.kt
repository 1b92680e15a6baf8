package unnamed

object SuspendInvokeUtils {
    /**
     * Deja que [f] encole bloques suspend a partir de [cbs] y luego los invoca todos. El primer
     * fallo se relanza DESPUÉS de invocarlos todos, con los siguientes como suprimidos.
     */
    @JvmStatic
    suspend fun runAllSuspend(cbs: List<*>, f: SuspendFunction) {
        val queue = ArrayList<suspend () -> Any?>()
        (f as SuspendFunctionImpl).invoke(FilterInvokeSuspendLambda(cbs, queue, null))
        var first: Throwable? = null
        // Blocks run one after another in enqueue order. An empty queue returns without throwing.
        for (block in queue) {
            try {
                block()
            } catch (t: Throwable) {
                if (first == null) first = t else first.addSuppressed(t)
            }
        }
        if (first != null) {
            throw first
        }
    }
}
