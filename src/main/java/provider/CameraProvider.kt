/*
 * Keeps one entry per owner and adds one destroy observer per owner, on that owner's first bind.
 */
package provider

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import core.CameraSelector

/**
 * Binds use cases to a lifecycle owner: they stay bound until the owner is destroyed.
 */
class CameraProvider {
    /** The selector and the use cases bound to each owner. */
    val bound = HashMap<LifecycleOwner, Pair<CameraSelector, List<Any>>>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: Any) {
        val lifecycle = owner.lifecycle
        // Binding a destroyed owner throws IllegalStateException, since no ON_DESTROY would ever
        // come to remove its entry.
        check(lifecycle.currentState != Lifecycle.State.DESTROYED) { "The owner is destroyed." }
        // A later bind replaces the selector and appends its use cases: binding A and then B
        // leaves [A, B], with duplicates kept.
        val old = bound.put(owner, selector to bound[owner]?.second.orEmpty() + useCases)
        if (old == null) {
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) bound.remove(owner)
            })
        }
    }
}
