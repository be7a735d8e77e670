/*
 * Adapts a Kotlin function into a LiveData Observer that forwards each onChanged value to it.
 * Equality and hashing use the wrapped function, so two wrappers around one function are equal.
 */
package tv.vhx.tv.home.search

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val func: (T) -> Unit) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = func

    override fun onChanged(t: T) {
        func(t)
    }

    override fun equals(other: Any?): Boolean {
        // Any Observer that also implements FunctionAdapter can match, not just this class; only
        // the delegates are compared.
        return if (other != null && other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
