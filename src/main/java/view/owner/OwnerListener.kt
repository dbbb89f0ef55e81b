package view.owner

/**
 * A listener that receives a [ViewLifecycleOwner].
 */
fun interface OwnerListener {

    /**
     * Called with each new owner.
     */
    fun onOwnerChanged(owner: ViewLifecycleOwner)
}
