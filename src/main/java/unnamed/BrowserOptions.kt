/*
 * Holds one flag, showTitle, as a value object: two instances are equal only when both are exactly
 * this class and their flags match, and the hash and text form follow that same flag.
 */
package unnamed

public class BrowserOptions(public val showTitle: Boolean) {
  public override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != this.javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    other as BrowserOptions
    return this.showTitle == other.showTitle
  }

  public override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = result * 31 + this.showTitle.hashCode()
    return result
  }

  public override fun toString(): String {
    return "BrowserOptions(showTitle=" + this.showTitle + ")"
  }
}
