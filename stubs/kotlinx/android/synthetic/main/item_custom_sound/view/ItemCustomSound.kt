// Stands in for Kotlin Android Extensions' synthetic properties of layout item_custom_sound (View variant).
package kotlinx.android.synthetic.main.item_custom_sound.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldaro.diaries.R

val View.custom_sound_icon get() = findViewById<ImageView>(R.id.custom_sound_icon)
val View.custom_sound_title get() = findViewById<TextView>(R.id.custom_sound_title)
val View.custom_sound_select get() = findViewById<ImageView>(R.id.custom_sound_select)
