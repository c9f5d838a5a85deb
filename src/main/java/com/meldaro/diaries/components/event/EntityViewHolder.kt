/*
 * Base holder for rows that display one Entity subtype, filled in through bind.
 */
package com.meldaro.diaries.components.event

import android.support.v7.widget.RecyclerView
import android.view.View
import com.meldaro.diaries.entities.Entity

abstract class EntityViewHolder<in T : Entity>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(entity: T)
}
