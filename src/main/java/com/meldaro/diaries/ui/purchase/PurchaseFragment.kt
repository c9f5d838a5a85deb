/*
 * Shows the pro-version purchase screen. Tapping the buy button sends "pro_version" to the hosting
 * activity, which is cast to PurchaseListener, so an activity that does not implement it would
 * throw. The feature strings are turned into an HTML list with a colored bullet on each line. The
 * add and add-profile menu items are hidden while this screen is shown.
 */
package com.meldaro.diaries.ui.purchase

import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.Menu
import android.view.MenuInflater
import android.widget.Button
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.logic.billing.PurchaseListener
import com.meldaro.diaries.ui.fragments.BaseNavigationFragment

class PurchaseFragment: BaseNavigationFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_purchase
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_purchase
    }

    override fun initViews() {
        setHasOptionsMenu(true)
        val button = view!!.findViewById<Button>(R.id.purchase_buy_button)
        button.setOnClickListener { (activity as PurchaseListener).onMessage("pro_version") }
        // The button's background drawable is tinted with the accent color.
        ContextUtils.tintDrawable(button.background, ContextCompat.getColor(context!!, R.color.colorAccent))
        val featuresArray = resources.getStringArray(R.array.pro_features)
        val builder = StringBuilder()
        for (i in featuresArray.indices) {
            // Hex color without its alpha part
            val color = Integer.toHexString(ContextCompat.getColor(context!!, R.color.purchase_accent_color)).substring(2)
            // Each entry is rendered as a bullet in that color, followed by an em space and the
            // feature text.
            builder.append(String.format("<font color=\"#%s\">&#8226;</font>&emsp;%s", color, featuresArray[i]))
            // A line break is added between entries but not after the last one.
            if (i != featuresArray.size - 1) {
                builder.append("<br>")
            }
        }
        val text = view!!.findViewById<TextView>(R.id.purchase_features)
        text.text = Html.fromHtml(builder.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Both items are hidden before the superclass handles the menu.
        menu?.findItem(R.id.edit_add)?.isVisible = false
        menu?.findItem(R.id.edit_add_profile)?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }
}
