// Stands in for Kotlin Android Extensions' synthetic properties of layout activity_custom_sound_picker.
package kotlinx.android.synthetic.main.activity_custom_sound_picker

import android.app.Activity
import android.support.v7.widget.RecyclerView
import com.meldaro.diaries.R

/**
 * Uncached here, unlike the plugin's.
 */
val Activity.custom_sounds get() = findViewById<RecyclerView>(R.id.custom_sounds)
