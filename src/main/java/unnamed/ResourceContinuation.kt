/*
 * Keeps the state of a suspended MutexController.resourceSuspend call. flag, resource and result
 * survive suspension, and label tracks the step. Resuming sets label's sign bit and re-enters
 * resourceSuspend with false as its boolean argument.
 */
package unnamed

import kotlin.coroutines.Continuation

internal class ResourceContinuation internal constructor(
    private val controller: MutexController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  public var flag: Boolean = false

  public var resource: ResourceMonitor? = null

  public var result: Any? = null

  public var label: Int = 0

  protected override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    this.label = (this.label or Int.MIN_VALUE)
    return MutexController.resourceSuspend(this.controller, false, this)
  }
}
