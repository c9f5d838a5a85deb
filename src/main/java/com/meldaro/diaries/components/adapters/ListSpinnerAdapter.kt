/*
 * Spinner adapter over a fixed profile list; each subclass supplies the row layout. The closed
 * view and the dropdown rows share one routine that reuses or inflates a view and binds a profile
 * into it, and only the closed view has its padding zeroed.
 */
package com.meldaro.diaries.components.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.meldaro.diaries.components.event.ProfileViewHolder
import com.meldaro.diaries.entities.Profile

abstract class ListSpinnerAdapter(context: Context, private val items: List<Profile>) : ArrayAdapter<Profile>(context, android.R.layout.simple_list_item_1, items) {

    abstract val layoutResId: Int

    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = inflateRow(position, convertView)
        view.setPadding(0, 0, 0, 0)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return inflateRow(position, convertView)
    }

    private fun inflateRow(position: Int, convertView: View?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = View.inflate(context, layoutResId, null)
        }
        val profile = items[position]
        // A new holder is made on every call, so nothing is kept on the view between binds.
        val holder = ProfileViewHolder(convertView!!)
        holder.bind(profile)
        return convertView
    }
}
