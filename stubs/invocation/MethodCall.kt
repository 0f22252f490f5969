// Stand-in for the method channel's call, which the host app hands in.
package invocation

class MethodCall(val method: String, val arguments: Any?) {
    // The value under key when the arguments are a Map, else null.
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
