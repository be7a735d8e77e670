package tv.vhx.ui

/**
 * A view that shows everything from the state it is given: setting a state renders it.
 */
interface StatefulView<S> {

    fun render(state: S)

    /**
     * setState only renders, so implementations put all their drawing in render.
     */
    fun setState(state: S) = render(state)
}
