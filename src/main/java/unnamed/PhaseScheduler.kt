/*
 * Decides when a phase report goes out. onEvent records a PhaseUpdate, resetting baseTime when the
 * scheduler becomes active or the phase changes, and then calls evaluate. evaluate either
 * schedules a later call through scheduleAction while cooldownUntil is in the future, sends the
 * ThrottleGate's pending value through sender, or schedules the gate's remaining delay. onResponse
 * reports success to the gate, starts a 10-minute cooldown on 400, 401, 403 or 404, and evaluates
 * again.
 */
package unnamed

public class PhaseScheduler(clock: LongSupplier, store: RoomStateTracker, backoff: ThrottleGate,
    sender: ReportSender, scheduleAction: ArgDispatcher) {
  private val clock: LongSupplier

  private val store: RoomStateTracker

  val backoff: ThrottleGate

  private val sender: ReportSender

  private val scheduleAction: ArgDispatcher

  private var active: Boolean = false

  private var lastPhase: String? = null

  private var baseTime: Long = 0L

  /**
   * Clock time before which evaluate sends nothing. Only onResponse moves it forward.
   */
  private var cooldownUntil: Long = 0L

  private var lastEvent: ReportFlags? = null

  /**
   * Ensures that only one delayed evaluate is scheduled per cooldown. It is cleared once the
   * cooldown has passed.
   */
  private var delayed: Boolean = false

  init {
    this.clock = clock
    this.store = store
    this.backoff = backoff
    this.sender = sender
    this.scheduleAction = scheduleAction
  }

  public fun getActive(): Boolean {
    return this.active
  }

  public fun getLastPhase(): String? {
    return this.lastPhase
  }

  public fun setLastPhase(value: String?) {
    this.lastPhase = value
  }

  public fun getClock(): LongSupplier {
    return this.clock
  }

  public fun getStore(): RoomStateTracker {
    return this.store
  }

  public fun getBaseTime(): Long {
    return this.baseTime
  }

  public fun setBaseTime(value: Long) {
    this.baseTime = value
  }

  public fun getLastEvent(): ReportFlags? {
    return this.lastEvent
  }

  public fun setLastEvent(value: ReportFlags?) {
    this.lastEvent = value
  }

  public fun onEvent(event: PhaseEvent) {
    if (event is PhaseUpdate) {
      // Repeating the same phase keeps the old baseTime, so the reported delay grows while that
      // phase lasts.
      if (!this.active || event.phase != this.lastPhase) this.baseTime = event.time

      this.active = true
      this.lastPhase = event.phase
      this.backoff.currentKey = event.phase
      this.evaluate()
    }

  }

  public fun evaluate() {
    if (this.active) {
      val now = this.clock.invoke()
      if (now < this.cooldownUntil) {
        if (!this.delayed) {
          this.delayed = true
          this.scheduleAction.invoke(this.cooldownUntil - now)
        }

      } else {
        this.delayed = false
        val pending = this.backoff.takePending()
        if (pending != null) {
          val key = pending.value
          // Only a changed value carries an elapsed delay, clamped to 0..60000 ms. For example,
          // baseTime 1000 and now 91000 give 90000, which is clamped to 60000. Unchanged values
          // send 0.
          val delay = if (pending.isChange) (now - this.baseTime).coerceIn(0L, 60000L) else 0L
          this.sender.invoke(key, delay)
        } else {
          val remaining = this.backoff.remainingDelay()
          if (remaining != null) {
            this.scheduleAction.invoke(remaining.toLong())
          }
        }
      }
    }
  }

  /**
   * Example: code 401 at clock 5000 sets cooldownUntil to 605000. The following evaluate then
   * schedules a single callback 600000 ms later.
   */
  public fun onResponse(code: Int, key: String) {
    this.backoff.onValueChanged(key, code == 200)
    val pause: Long = when (code) {
      400, 401, 403, 404 -> 600000L
      else -> 0L
    }
    if (pause > 0L) {
      this.cooldownUntil = this.clock.invoke() + pause
    }

    this.evaluate()
  }
}
