/*
 * Builds one flat list of categories that serves both as a RecyclerView adapter, through
 * GroupAdapter, and as a spinner adapter. setItems clears and rebuilds the list in a fixed order:
 * an optional "all" entry, an optional no-category entry with id -2, the categories in tree order,
 * and an optional add entry with id -3. Each entry is wrapped in its own Section holding a
 * CategorySection, whose item id is the category id. The spinner methods look entries up by flat
 * position through getItem, so the spinner and the RecyclerView show the same order.
 */
package com.meldaro.diaries.components.adapters

import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.Section
import com.xwray.groupie.ViewHolder

@Suppress("unused")
open class CategoriesAdapter(
	private val context: Context,
	items: List<Category> = ArrayList(),
	private val allowEmpty: Boolean = false,
	private val canAdd: Boolean = false,
	private val addAll: Boolean = false
) : GroupAdapter<ViewHolder>(), SpinnerAdapter {

	init {
		setItems(items)
	}

	fun setItems(newItems: List<Category>) {
		// Dropping the previous groups first lets setItems be called again without duplicating
		// entries.
		clear()

		if (addAll) {
			val allItem = Category("- ${context.getString(R.string.main_list_filter_all)} -")
			add(createSection(allItem))
		}

		// Service entries use reserved negative ids
		if (allowEmpty) {
			// The id -2 lets callers tell this placeholder apart from real categories through
			// getItemId.
			val emptyItem = Category("- ${noCategoryTitle} -")
			emptyItem.id = -2L
			add(createSection(emptyItem))
		}

		if (newItems.isNotEmpty()) {
			// A null parent starts the walk at the root categories, those whose parent is null.
			addChildren(null, newItems)
		}

		if (canAdd) {
			val addItem = Category("- ${context.getString(R.string.edit_add_category)} -")
			// The id -3 marks the add entry, so a selection handler can tell it apart from a real
			// category.
			addItem.id = -3L
			add(createSection(addItem))
		}
	}

	/**
	 * Adds categories depth-first, each one followed by its whole subtree. For example, roots A
	 * and C with B under A come out as A, B, C. A category whose parent is not in allItems is
	 * never reached. Every level scans the whole list.
	 */
	private fun addChildren(parent: Category?, allItems: List<Category>) {
		for (child in allItems.filter { it.parent?.id == parent?.id }) {
			add(createSection(child))
			addChildren(child, allItems)
		}
	}

	/**
	 * Open so that a subclass can change the label of the no-category entry.
	 */
	protected open val noCategoryTitle: String
		get() = context.getString(R.string.reminder_no_category)

	private fun createSection(item: Category): Section {
		return Section().apply {
			add(CategorySection(item))
		}
	}

	/**
	 * Drop-down rows show the padded name from getNameWithPaddings, in the dark text colour, and
	 * reuse convertView when the spinner passes one.
	 */
	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view = convertView
			?: LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
		val text = view.findViewById<TextView>(android.R.id.text1)
		// The cast holds because createSection adds only CategorySection items.
		val category = (getItem(position) as CategorySection).category
		text.text = getCategoryLabel(category, true)
		view.findViewById<TextView>(android.R.id.text1)
			.setTextColor(ContextCompat.getColor(context, R.color.text_dark))

		return view
	}

	/**
	 * Without paddings the raw name is used, and the !! throws if the category has no name.
	 */
	private fun getCategoryLabel(category: Category, withPaddings: Boolean): String {
		return if (withPaddings) {
			category.getNameWithPaddings()
		} else category.name!!
	}

	/**
	 * Observers are not kept, so list changes made by setItems are not pushed to a spinner through
	 * these methods.
	 */
	override fun registerDataSetObserver(observer: DataSetObserver?) {}

	override fun unregisterDataSetObserver(observer: DataSetObserver?) {}

	override fun getCount(): Int {
		return itemCount
	}

	/**
	 * GroupAdapter resolves the flat position across all sections, including the service entries.
	 */
	override fun getItem(position: Int): Item<*> {
		return super.getItem(position)
	}

	override fun getItemId(position: Int): Long {
		// Returns the id that CategorySection passed to Item, so the service entries give -2 and
		// -3.
		return getItem(position).id
	}

	override fun getViewTypeCount(): Int {
		return 1
	}

	/**
	 * The closed spinner shows the plain name at the default text size, with padding removed.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view = convertView
			?: LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
		val text = view.findViewById<TextView>(android.R.id.text1)
		val category = (getItem(position) as CategorySection).category
		text.text = getCategoryLabel(category, false)
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources
			.getDimension(R.dimen.default_text_size))
		view.setPadding(0, 0, 0, 0)

		return view
	}

	override fun isEmpty(): Boolean {
		return count == 0
	}

	/**
	 * Uses the category id as the item id. A click opens EditCategoryActivity with the category
	 * under the "entity" extra.
	 */
	class CategorySection(val category: Category) : Item<ViewHolder>(category.id) {
		override fun getLayout(): Int {
			return R.layout.item_category
		}

		override fun bind(viewHolder: ViewHolder, position: Int) {
			val categoryTitle = viewHolder.itemView.findViewById<TextView>(R.id.category_title)
			categoryTitle.text = category.getNameWithPaddings()
			viewHolder.itemView.setOnClickListener({ v ->
				val intent = Intent(viewHolder.itemView.context,
					EditCategoryActivity::class.java)
				intent.putExtra("entity", category)
				viewHolder.itemView.context.startActivity(intent)
			})
		}
	}
}
