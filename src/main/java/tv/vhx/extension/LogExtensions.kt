/*
 * Logging helpers that tag each line with the receiver's simple class name, or with the receiver
 * itself when it is a String.
 */
package tv.vhx.extension

import android.util.Log

private val Any.logTag: String
    get() = this as? String ?: javaClass.simpleName

fun Any.debugLog(message: String, exception: Throwable? = null) {
    Log.d(logTag, message, exception)
}

@JvmName("debugLogWithTag")
fun debugLog(tag: Any, message: String, exception: Throwable? = null) {
    Log.d(tag.logTag, message, exception)
}

fun Any.infoLog(message: String) {
    Log.i(logTag, message)
}
