package unnamed

/**
 * Holds Firebase app options. The first four fields are required; the other ten may be null.
 */
public class CoreFirebaseOptions(
    public val apiKey: String,
    public val appId: String,
    public val messagingSenderId: String,
    public val projectId: String,
    public val authDomain: String?,
    public val databaseURL: String?,
    public val storageBucket: String?,
    public val measurementId: String?,
    public val trackingId: String?,
    public val deepLinkURLScheme: String?,
    public val androidClientId: String?,
    public val iosClientId: String?,
    public val iosBundleId: String?,
    public val appGroupId: String?,
) {
  /**
   * Compares all fourteen fields. Null and any other class, including subclasses, compare unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != this.javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    other as CoreFirebaseOptions
    return PhaseReporterHolder.valuesEqual(this.apiKey, other.apiKey) &&
        PhaseReporterHolder.valuesEqual(this.appId, other.appId) &&
        PhaseReporterHolder.valuesEqual(this.messagingSenderId, other.messagingSenderId) &&
        PhaseReporterHolder.valuesEqual(this.projectId, other.projectId) &&
        PhaseReporterHolder.valuesEqual(this.authDomain, other.authDomain) &&
        PhaseReporterHolder.valuesEqual(this.databaseURL, other.databaseURL) &&
        PhaseReporterHolder.valuesEqual(this.storageBucket, other.storageBucket) &&
        PhaseReporterHolder.valuesEqual(this.measurementId, other.measurementId) &&
        PhaseReporterHolder.valuesEqual(this.trackingId, other.trackingId) &&
        PhaseReporterHolder.valuesEqual(this.deepLinkURLScheme, other.deepLinkURLScheme) &&
        PhaseReporterHolder.valuesEqual(this.androidClientId, other.androidClientId) &&
        PhaseReporterHolder.valuesEqual(this.iosClientId, other.iosClientId) &&
        PhaseReporterHolder.valuesEqual(this.iosBundleId, other.iosBundleId) &&
        PhaseReporterHolder.valuesEqual(this.appGroupId, other.appGroupId)
  }

  public override fun hashCode(): Int {
    // Starts from the class hash, then folds in each field with a 31 multiplier. It must cover the
    // same fields as equals, so equal options hash equally. Adding a field means updating equals,
    // hashCode and toString together.
    var result1 = javaClass.hashCode()
    var result = result1 * 31 + PhaseReporterHolder.hashOf(this.apiKey)
    result = result * 31 + PhaseReporterHolder.hashOf(this.appId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.messagingSenderId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.projectId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.authDomain)
    result = result * 31 + PhaseReporterHolder.hashOf(this.databaseURL)
    result = result * 31 + PhaseReporterHolder.hashOf(this.storageBucket)
    result = result * 31 + PhaseReporterHolder.hashOf(this.measurementId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.trackingId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.deepLinkURLScheme)
    result = result * 31 + PhaseReporterHolder.hashOf(this.androidClientId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.iosClientId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.iosBundleId)
    result = result * 31 + PhaseReporterHolder.hashOf(this.appGroupId)
    return result
  }

  public override fun toString(): String {
    // Lists every field in declaration order; null fields print as "null".
    return "CoreFirebaseOptions(apiKey=" + this.apiKey + ", appId=" + this.appId + ", messagingSenderId=" + this.messagingSenderId + ", projectId=" + this.projectId + ", authDomain=" + this.authDomain + ", databaseURL=" + this.databaseURL + ", storageBucket=" + this.storageBucket + ", measurementId=" + this.measurementId + ", trackingId=" + this.trackingId + ", deepLinkURLScheme=" + this.deepLinkURLScheme + ", androidClientId=" + this.androidClientId + ", iosClientId=" + this.iosClientId + ", iosBundleId=" + this.iosBundleId + ", appGroupId=" + this.appGroupId + ")"
  }
}
