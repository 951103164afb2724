/*
 * Stand-in for Flutter's method channel, method call and standard codec: Flutter is a host that
 * can't run here. Calls pass through the BinaryMessenger stand-in as objects; the codec refuses
 * the values the real one cannot write.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeDart(name, MethodCall(method, arguments))
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] of the arguments map, null when missing or without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

open class StandardMessageCodec {
    fun checkValue(value: Any?) {
        when (value) {
            null, is Boolean, is Number, is CharSequence, is ByteArray, is IntArray, is LongArray, is FloatArray, is DoubleArray -> Unit
            is List<*> -> value.forEach(::checkValue)
            is Map<*, *> -> value.forEach { (key, item) -> checkValue(key); checkValue(item) }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
