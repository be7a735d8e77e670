package tv.vhx

import androidx.test.espresso.idling.CountingIdlingResource

/**
 * Counts the app's background loads, so UI tests can wait until none is running by registering
 * [countingIdlingResource].
 */
object EspressoIdlingResource {

    val countingIdlingResource = CountingIdlingResource("VHXGlobal")

    fun increment() {
        countingIdlingResource.increment()
    }

    fun decrement() {
        // Skips the decrement when idle, since CountingIdlingResource throws if its counter would
        // go below zero.
        if (!countingIdlingResource.isIdleNow) {
            countingIdlingResource.decrement()
        }
    }
}
