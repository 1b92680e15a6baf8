/*
 * Keeps the state of a suspended MutexController.lockSuspend call across suspension. result holds
 * the resume value, mutex the lock and label the step. Resuming sets label's sign bit and calls
 * lockSuspend again with this continuation.
 */
package unnamed


import kotlinx.coroutines.sync.Mutex

internal class MutexSuspendContinuation internal constructor(
    private val controller: MutexController,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
  public var result: Any? = null

  public lateinit var mutex: Mutex

  public var label: Int = 0

  protected override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    this.label = (this.label or Int.MIN_VALUE)
    return MutexController.lockSuspend(this.controller, this)
  }
}
