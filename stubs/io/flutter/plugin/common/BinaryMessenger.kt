/*
 * Stand-in for Flutter's binary messenger between Dart and the host: Dart can't run here, so
 * messages pass as objects (checked by the codec) and the start and tests play the Dart side with
 * send and dartCalls.
 */
package io.flutter.plugin.common

import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    /** Channel name and call of each invokeMethod the app made into Dart, in order. */
    val dartCalls = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun invokeDart(channel: String, call: MethodCall) {
        StandardMessageCodec.INSTANCE.checkValue(call.arguments)
        dartCalls += channel to call
    }

    /** Dart's part: calls [method] on [channel]; the app's answer reaches [dart] once. */
    fun send(channel: String, method: String, arguments: Any?, dart: MethodChannel.Result) {
        val codec = StandardMessageCodec.INSTANCE
        codec.checkValue(arguments)
        val handler = handlers[channel] ?: return dart.notImplemented()
        val replied = AtomicBoolean()
        fun once(reply: () -> Unit) {
            // Result's methods are marked @UiThread, like the rest of the engine's calls.
            check(Looper.myLooper() == Looper.getMainLooper()) { "Methods marked with @UiThread must be executed on the main thread" }
            check(!replied.getAndSet(true)) { "Reply already submitted" }
            reply()
        }
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) {
                codec.checkValue(result)
                once { dart.success(result) }
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                codec.checkValue(errorDetails)
                once { dart.error(errorCode, errorMessage, errorDetails) }
            }
            override fun notImplemented() = once { dart.notImplemented() }
        }
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#$channel", "Failed to handle method call", e)
            reply.error("error", e.message, null)
        }
    }
}
