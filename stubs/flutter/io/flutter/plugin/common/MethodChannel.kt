// Stand-in for Flutter's method channels: no Dart and no codec; a call from the Dart side goes
// straight to the handler set on its channel.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's way in: hands the call to the channel's handler, and its reply to [reply]. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}
