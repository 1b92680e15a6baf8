/*
 * Pairs a window's bounds with its insets holder as a value object. Equality requires the exact
 * same runtime class and equal bounds and insets. The hash combines both fields with the factor
 * 31.
 */
package unnamed

import android.graphics.Rect

public class WindowMetrics(
    bounds: WindowBounds,
    windowInsets: WindowInsetsHolder,
) {
  /**
   * Lets callers pass a plain Rect; it is wrapped in WindowBounds before reaching the primary
   * constructor.
   */
  public constructor(bounds: Rect, windowInsetsCompat: WindowInsetsHolder) : this(WindowBounds(bounds),
      windowInsetsCompat)

  public val bounds: WindowBounds

  public val windowInsets: WindowInsetsHolder

  init {
    this.bounds = bounds
    this.windowInsets = windowInsets
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // A null other gives a null javaClass, which differs from this class, so null returns false
    // here.
    if (other?.javaClass != (this.javaClass)) return false
    other as WindowMetrics
    if (this.bounds != other.bounds) return false
    if (this.windowInsets != other.windowInsets) return false

    return true
  }

  public override fun hashCode(): Int {
    var result = this.bounds.hashCode()
    result = result * 31 + (this.windowInsets.hashCode())
    return result
  }

  public override fun toString(): String {
    val result =
        "WindowMetrics( bounds=" + this.bounds + ", windowInsetsCompat=" + this.windowInsets + ")"

    return result
  }
}
