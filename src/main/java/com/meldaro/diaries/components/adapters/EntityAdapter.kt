/*
 * Base RecyclerView adapter over a shared mutable list of entities. Subclasses create the holders.
 * onBindViewHolder casts each holder to EntityViewHolder and binds the item at its position. The
 * remaining helpers replace, add and look up items in the list.
 */
package com.meldaro.diaries.components.adapters

import android.support.v7.widget.RecyclerView
import com.meldaro.diaries.components.event.EntityViewHolder
import com.meldaro.diaries.entities.Entity

abstract class EntityAdapter<T : Entity>(val items: MutableList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// This unchecked cast needs every holder a subclass creates to be an EntityViewHolder.
		bindItem(holder as EntityViewHolder<T>, position)
	}

	override fun getItemCount(): Int {
		return items.size
	}

	open fun bindItem(holder: EntityViewHolder<in T>, position: Int) {
		val item = items[position]
		holder.bind(item)
	}

	fun replaceItems(newItems: List<T>) {
		items.clear()
		items.addAll(newItems)
		notifyDataSetChanged()
	}

	/**
	 * Does not notify observers. It returns indexOf, the index of the first equal element, which
	 * is earlier than the end if an equal item is already in the list.
	 */
	fun addItem(item: T): Int {
		items.add(item)
		return items.indexOf(item)
	}

	fun indexOfItem(item: T): Int {
		return items.indexOf(item)
	}

	/**
	 * Linear scan by entity id that returns -1 when no item matches.
	 */
	fun findPositionById(id: Long): Int {
		for ((i, item) in items.withIndex()) {
			if (item.id == id) {
				return i
			}
		}

		return -1
	}

	fun getItem(position: Int): T {
		return items[position]
	}
}
