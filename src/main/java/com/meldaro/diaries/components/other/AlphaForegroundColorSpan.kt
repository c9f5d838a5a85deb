/*
 * Foreground span that keeps its colour's red, green and blue but takes opacity from alpha, a 0–1
 * value that starts at 0, so text stays invisible until alpha is raised.
 */
package com.meldaro.diaries.components.other

import android.graphics.Color
import android.os.Parcel
import android.text.TextPaint
import android.text.style.ForegroundColorSpan

class AlphaForegroundColorSpan(color: Long) : ForegroundColorSpan(color.toInt()) {

    var alpha: Float = 0.toFloat()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeFloat(alpha)
    }

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.color = blendColor()
    }

    private fun blendColor(): Int {
        // The colour's own alpha is replaced; for example, alpha 0.5 gives (0.5 * 255).toInt() =
        // 127.
        return Color.argb((alpha * 255).toInt(), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor))
    }
}
