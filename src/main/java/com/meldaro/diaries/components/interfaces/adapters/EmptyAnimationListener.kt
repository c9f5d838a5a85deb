/*
 * Animation listener whose three callbacks do nothing, so open subclasses override only the events
 * they need.
 */
package com.meldaro.diaries.components.interfaces.adapters

import android.view.animation.Animation

open class EmptyAnimationListener : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
        // do nothing
    }

    override fun onAnimationEnd(animation: Animation?) {
        // do nothing
    }

    override fun onAnimationStart(animation: Animation?) {
        // do nothing
    }
}
