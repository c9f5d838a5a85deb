/*
 * Renders an activity's window into a PNG file and walks its view tree for visible text. The texts
 * come back in depth-first order for assertions.
 */
package com.meldaro.diaries

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Saves a screenshot of an activity under target/screenshots and prints the texts it shows. */
object Screen {

    fun show(activity: Activity, name: String): List<String> {
        // Idling the main looper first lets posted layout and other pending work finish before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // A zero size is raised to 1, because createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        collect(root, texts)
        println("Screen ${activity.javaClass.simpleName} ($file): " + texts.joinToString(" | "))
        return texts
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // A hidden view drops its whole subtree, since its children are never visited.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
