// Stand-in for Flutter's io.flutter.Log: it hands on to android.util.Log.
package io.flutter

object Log {
    fun e(tag: String, message: String, throwable: Throwable) {
        android.util.Log.e(tag, message, throwable)
    }
}
