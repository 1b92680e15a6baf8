/*
 * Holds a set of Firebase app settings as an immutable value object, with four required strings
 * and ten optional ones. Equality compares all fourteen fields and requires the exact same runtime
 * class. The hash is built from the class hash and then every field in declaration order, so any
 * two equal instances hash alike. The text form lists every field in declaration order.
 */
package unnamed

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
  public override fun equals(other: Any?): Boolean {
    // Because the runtime classes must match exactly, an instance never equals a subclass
    // instance. The identity check after it only shortens the common case.
    if (other == null || other.javaClass != this.javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    other as CoreFirebaseOptions
    return this.apiKey == other.apiKey &&
        this.appId == other.appId &&
        this.messagingSenderId == other.messagingSenderId &&
        this.projectId == other.projectId &&
        this.authDomain == other.authDomain &&
        this.databaseURL == other.databaseURL &&
        this.storageBucket == other.storageBucket &&
        this.measurementId == other.measurementId &&
        this.trackingId == other.trackingId &&
        this.deepLinkURLScheme == other.deepLinkURLScheme &&
        this.androidClientId == other.androidClientId &&
        this.iosClientId == other.iosClientId &&
        this.iosBundleId == other.iosBundleId &&
        this.appGroupId == other.appGroupId
  }

  public override fun hashCode(): Int {
    // The hash is seeded with the class hash times 31 and then folds in each field with the factor
    // 31. The nullable fields use Kotlin's Any?.hashCode(), which gives 0 for null, so an absent
    // value still adds a fixed term.
    var result = javaClass.hashCode() * 31 + this.apiKey.hashCode()
    result = result * 31 + this.appId.hashCode()
    result = result * 31 + this.messagingSenderId.hashCode()
    result = result * 31 + this.projectId.hashCode()
    result = result * 31 + this.authDomain.hashCode()
    result = result * 31 + this.databaseURL.hashCode()
    result = result * 31 + this.storageBucket.hashCode()
    result = result * 31 + this.measurementId.hashCode()
    result = result * 31 + this.trackingId.hashCode()
    result = result * 31 + this.deepLinkURLScheme.hashCode()
    result = result * 31 + this.androidClientId.hashCode()
    result = result * 31 + this.iosClientId.hashCode()
    result = result * 31 + this.iosBundleId.hashCode()
    result = result * 31 + this.appGroupId.hashCode()
    return result
  }

  public override fun toString(): String {
    return "CoreFirebaseOptions(apiKey=" + this.apiKey + ", appId=" + this.appId + ", messagingSenderId=" + this.messagingSenderId + ", projectId=" + this.projectId + ", authDomain=" + this.authDomain + ", databaseURL=" + this.databaseURL + ", storageBucket=" + this.storageBucket + ", measurementId=" + this.measurementId + ", trackingId=" + this.trackingId + ", deepLinkURLScheme=" + this.deepLinkURLScheme + ", androidClientId=" + this.androidClientId + ", iosClientId=" + this.iosClientId + ", iosBundleId=" + this.iosBundleId + ", appGroupId=" + this.appGroupId + ")"
  }
}
