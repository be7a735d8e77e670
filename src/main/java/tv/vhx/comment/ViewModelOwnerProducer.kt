package tv.vhx.comment

import androidx.lifecycle.ViewModelStoreOwner

/**
 * A default [ViewModelStoreOwner] producer, always returns the owner given by the supplied producer.
 *
 *
 * @param [ownerProducer] a producer that returns the [ViewModelStoreOwner] to be used by the
 * [ViewModelLazy]
 */
internal class ViewModelOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> ViewModelStoreOwner {

    /**
     * Calls the producer again on each invocation, so a different owner may come back each time
     * unless the supplied producer caches one.
     */
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
