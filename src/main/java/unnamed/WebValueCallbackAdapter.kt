package unnamed

import android.webkit.ValueCallback

public class WebValueCallbackAdapter(
    private val kind: Int,
    private val callback: (Result<Any?>) -> Unit,
) : ValueCallback<Any?> {
  public override fun onReceiveValue(value: Any?) {
    // kind 0 expects a Boolean result and any other kind a String; a value of another type throws
    // ClassCastException.
    when (kind) {
      0 -> {
        @Suppress("UNCHECKED_CAST")
        value as Boolean?
        val result: Result<Any?> = Result.success(value)
        callback(result)
      }
      else -> {
        @Suppress("UNCHECKED_CAST")
        value as String?
        val result: Result<Any?> = Result.success(value)
        callback(result)
      }
    }
  }
}
