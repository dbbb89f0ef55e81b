package view.owner

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A [LifecycleOwner] that also provides a [SavedStateRegistry].
 */
interface ViewLifecycleOwner : LifecycleOwner {
    /**
     * Saved state goes here, alongside the lifecycle.
     */
    val stateRegistry: SavedStateRegistry
}
