// Stand-in for the method channel's reply, which the host app hands in.
package callback

fun interface ResultCallback {
    fun success(result: Any?)
}
