package view.owner

import androidx.lifecycle.p_2

/**
 * A [p_2] that also provides a [StateRegistry].
 */
interface ViewLifecycleOwner : p_2 {
    /**
     * Saved state goes here, alongside the lifecycle.
     */
    val stateRegistry: StateRegistry
}
