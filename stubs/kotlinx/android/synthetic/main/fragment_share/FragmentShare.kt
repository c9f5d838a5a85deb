// Stands in for Kotlin Android Extensions' synthetic properties of layout fragment_share.
package kotlinx.android.synthetic.main.fragment_share

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.TextView
import com.meldaro.diaries.R

// Like the plugin's, each property is platform-typed and null while the fragment has no view.
val Fragment.share_text_main get() = TextView::class.java.cast(view?.findViewById(R.id.share_text_main))
/**
 * Uncached here, unlike the plugin's.
 */
val Fragment.share_button get() = Button::class.java.cast(view?.findViewById(R.id.share_button))
