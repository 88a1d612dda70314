// Stand-in for Flutter's platform channels (not served on any registry here), with no codec and no
// engine: the BinaryMessenger hands a call from the Dart side's stand-in (start example, tests) to
// the handler a MethodChannel set, with its Result, and what the app invokes to whoever listens.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private val listeners = HashMap<String, (MethodCall) -> Unit>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    internal fun send(channel: String, call: MethodCall) {
        listeners[channel]?.invoke(call)
    }

    /** The Dart side calls [method] on [channel]; the app answers through [result]. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** The Dart side hears what the app invokes on [channel]. */
    fun listenOnDart(channel: String, listener: (MethodCall) -> Unit) {
        listeners[channel] = listener
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
