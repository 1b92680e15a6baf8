/*
 * Identity function on MetricsItem: invoke returns its argument unchanged, and the shared INSTANCE
 * with arity 1 can be reused by any caller.
 */
package unnamed

import kotlin.jvm.internal.Lambda

internal class MetricsPassthroughLambda(arity: Int) : Lambda<MetricsItem>(arity),
    Function1<MetricsItem, MetricsItem> {
  public override fun invoke(item: MetricsItem): MetricsItem = item

  public companion object {
    @JvmField
    public val INSTANCE: MetricsPassthroughLambda = MetricsPassthroughLambda(1)
  }
}
