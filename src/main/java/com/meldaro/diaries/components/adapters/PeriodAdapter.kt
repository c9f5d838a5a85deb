/*
 * Spinner adapter for ListItem values that shows each item's label in a custom row layout, both in
 * the closed spinner and in its drop-down. When lastElementIsHint is set, getCount reports one
 * item fewer, so views that rely on the count leave the final element out.
 */
package com.meldaro.diaries.components.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.components.interfaces.ListItem

open class PeriodAdapter<T : ListItem>(context: Context, objects: List<T>, private val lastElementIsHint: Boolean = false) :
        ArrayAdapter<T>(context, android.R.layout.simple_spinner_dropdown_item, objects) {

    override fun getItemId(position: Int): Long {
        // Row ids come from the item's own itemId, not from its position.
        return getItem(position).itemId
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        val item = getItem(position)
        (view.findViewById<View>(android.R.id.text1) as TextView).apply {
            text = getLabel(item)
            // The size is given in pixels, because getDimension already converts the dimension
            // resource to px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@PeriodAdapter.context.resources.getDimension(R.dimen.default_text_size))
        }

        // Padding is cleared only on the closed-spinner view; drop-down rows keep the layout's
        // padding.
        view.setPadding(0, 0, 0, 0)
        return view
    }

    /**
     * Subclasses can override this to show a different text; by default it uses the item title.
     */
    open fun getLabel(item: T): String {
        return item.title
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        val item = getItem(position)
        (view.findViewById<View>(android.R.id.text1) as TextView).text = getLabel(item)
        return view
    }

    override fun getCount(): Int {
        val count = super.getCount()
        // For example, 5 items with a hint gives 4 rows; an empty list stays at 0 rather than
        // becoming -1.
        return if (lastElementIsHint && count > 0) count - 1 else count
    }
}
