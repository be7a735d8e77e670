package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Hands this subscription to [container], which disposes it with the others.
 */
fun Disposable.addToContainer(container: CompositeDisposable) {
    // An already disposed container disposes this subscription at once.
    container.add(this)
}
