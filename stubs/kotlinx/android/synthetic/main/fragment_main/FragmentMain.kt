// Stands in for Kotlin Android Extensions' synthetic properties of layout fragment_main.
package kotlinx.android.synthetic.main.fragment_main

import android.support.v4.app.Fragment
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.widget.LinearLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

// Like the plugin's, each property is platform-typed and null while the fragment has no view.
val Fragment.main_recycler_view get() = RecyclerViewEmptySupport::class.java.cast(view?.findViewById(R.id.main_recycler_view))
/**
 * Each read searches the view again; the plugin caches per fragment.
 */
val Fragment.progress_bar get() = ContentLoadingProgressBar::class.java.cast(view?.findViewById(R.id.progress_bar))
val Fragment.empty_view get() = LinearLayout::class.java.cast(view?.findViewById(R.id.empty_view))
val Fragment.empty_view_text get() = AppCompatTextView::class.java.cast(view?.findViewById(R.id.empty_view_text))
val Fragment.empty_view_image get() = AppCompatImageView::class.java.cast(view?.findViewById(R.id.empty_view_image))
