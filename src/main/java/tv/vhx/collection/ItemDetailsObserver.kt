/*
 * Wraps a lambda so it can serve as a LiveData observer, and makes wrappers of the same lambda
 * interchangeable as observers.
 */
package tv.vhx.collection

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

// Adapts a Kotlin function to a LiveData Observer; equality follows the wrapped function.
internal class ItemDetailsObserver<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {

    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        // Any Observer that is also a FunctionAdapter counts as equal when it holds an equal
        // function, even if it is another class.
        return if (other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else {
            false
        }
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Hashing the wrapped function keeps equal wrappers' hashes equal, matching equals.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
