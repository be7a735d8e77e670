package tv.vhx.video

import androidx.lifecycle.Observer

/**
 * For observing LiveData with lambdas.
 *
 * Example: `liveData.observe(viewLifecycleOwner, Observer { value -> ... })`
 */
internal class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    // Observers wrapping the same function are equal.
    override fun equals(other: Any?): Boolean =
        other is FunctionObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
