// Stand-in for the Flutter engine's channel classes, which no registry here serves. It holds only
// the members that the app calls, and passes calls and events as objects, not encoded messages.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null here, whereas Flutter's MethodCall throws ClassCastException for
     * them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Keeps the handler set on each channel name, and lets the Dart side's part reach it. */
class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a method call as the Dart side would; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler ?: return reply.notImplemented()
        // The handler runs inside send(), whereas Flutter delivers calls later on the platform
        // thread.
        handler.onMethodCall(call, reply)
    }

    /** Starts listening on an event channel as the Dart side would. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, sink)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)
}
