package view.owner

import android.view.View

/**
 * Stores [owner] as a tag on this [View].
 */
fun View.set(owner: ViewLifecycleOwner) {
    // Setting again replaces the previous owner under the same tag.
    setTag(R.id.view_tree_lifecycle_owner, owner)
}
