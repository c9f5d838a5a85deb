package com.meldaro.diaries.components.interfaces.drag

interface DragActionListener {
    /**
     * Triggered when the provided [android.view.View] is expanding
     */
    fun onDragStarted()

    /**
     * Triggered when the provided [android.view.View] is minimizing
     */
    fun onDragEnded()
}
