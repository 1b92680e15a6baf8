/*
 * Keeps the state of a suspended MutexController.sessionSuspend call in state, result and label.
 * Resuming stores the result, sets label's sign bit and re-enters sessionSuspend.
 */
package unnamed


internal class SessionContinuation internal constructor(
    private val controller: MutexController,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
  public var state: Int = 0

  public var result: Any? = null

  public var label: Int = 0

  protected override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    this.label = (this.label or Int.MIN_VALUE)
    return MutexController.sessionSuspend(this.controller, this)
  }
}
