package tv.vhx.ui

/**
 * A view drawn wholly from a state object.
 */
interface StatefulView<T> {

    fun render(state: T)

    fun setState(state: T) = render(state)
}
