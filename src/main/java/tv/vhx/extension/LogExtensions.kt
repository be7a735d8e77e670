package tv.vhx.extension

import android.util.Log

private val Any.logTag: String
    get() = this as? String ?: javaClass.simpleName

fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Log.d(logTag, message, throwable)
}

fun debugLog(tag: Any, message: String) {
    Log.d(tag.logTag, message)
}

fun Any.infoLog(message: String) {
    Log.i(logTag, message)
}
