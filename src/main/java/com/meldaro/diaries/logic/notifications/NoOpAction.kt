/*
 * Empty callback used as the default for animateHideWarning.
 */
package com.meldaro.diaries.logic.notifications

object NoOpAction : () -> Unit {

    override fun invoke() {

    }
}
