/*
 * Adapts a WebView ValueCallback to a Result callback: kind 0 casts the value to Boolean?, any
 * other kind casts it to String?, and the value is passed on as a success. A value of the wrong
 * type throws ClassCastException.
 */
package unnamed

import android.webkit.ValueCallback

public class WebValueCallbackAdapter(
    private val kind: Int,
    private val callback: (Result<Any?>) -> Unit,
) : ValueCallback<Any?> {
  public override fun onReceiveValue(value: Any?) {
    when (kind) {
      0 -> {
        value as Boolean?
        callback(Result.success(value))
      }
      else -> {
        value as String?
        callback(Result.success(value))
      }
    }
  }
}
