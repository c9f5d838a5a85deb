package com.meldaro.diaries.ui.views

import android.content.Context
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.meldaro.diaries.badge.UiUtils
import q.rorbin.badgeview.Badge

/**
 * A preference whose row can carry the same dot as the bottom navigation badge.
 */
class BadgePreference : Preference {

    /**
     * Kept across rebinds; each bind reads it to decide whether to draw the dot.
     */
    private var showBadge = false
    /**
     * The dot from the last bind, kept so the next bind can remove it before drawing again.
     */
    private var badge: Badge? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setShowBadge(show: Boolean) {
        showBadge = show
        // Rebinds the row, which adds or drops the dot.
        notifyChanged()
    }

    fun hideBadge() {
        setShowBadge(false)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // A row bound again drops its earlier dot before a new one is drawn on the title. The title
        // takes the row's width so the dot sits at the row's end, clear of the word.
        badge?.hide(false)
        // The title is widened only when a dot is drawn.
        badge = if (showBadge) UiUtils.createBadge(holder.findViewById(android.R.id.title).apply { layoutParams.width = MATCH_PARENT }) else null
    }
}
