package com.meldaro.diaries.components.interfaces.drag

/**
 * Implement this interface if you want to receive callbacks specific
 * from a drop target about events to it.
 */
interface DropTargetListener {
    /**
     * A drag has crossed your boundaries. Probably best to open up
     * the content being hidden
     */
    fun onDragEnter()

    /**
     * A drag has left your boundaries.
     */
    fun onDragExit()

    /**
     * A drag has ended. This is probably where you want to perform an action
     */
    fun onDrop()
}
