/*
 * Lets DiffUtil treat events with the same id as one item, and report a change to that item when
 * isTheSame finds that the contents differ.
 */
package com.meldaro.diaries.components.adapters

import android.support.v7.util.DiffUtil
import com.meldaro.diaries.entities.Event

internal class EventDiffCallback : DiffUtil.ItemCallback<Event>() {

	override fun areItemsTheSame(oldItem: Event, newItem: Event): Boolean {
		return oldItem.id == newItem.id
	}

	override fun areContentsTheSame(oldItem: Event, newItem: Event): Boolean {
		return oldItem.isTheSame(newItem)
	}
}
