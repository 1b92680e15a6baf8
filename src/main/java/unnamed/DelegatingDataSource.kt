/*
 * Passes data straight through from the wrapped source; collect wraps the getter in a
 * DelegatingTransform before delegating to it.
 */
package unnamed

import kotlinx.coroutines.flow.Flow

public class DelegatingDataSource(
    private val delegate: DataSource<Any?>,
) : DataSource<Any?> {
  public override val `data`: Flow<Any?>
    public get() = this.delegate.data

  public override suspend fun collect(getter: Function2<Any?, Any?, Any?>): Any? {
    return this.delegate.collect(DelegatingTransform(getter, null, 0))
  }
}
