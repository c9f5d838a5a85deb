package com.meldaro.diaries.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.components.interfaces.TitledScreen
import com.meldaro.diaries.components.interfaces.Dismissible
import com.meldaro.library.utils.LocaleUtils

abstract class BaseNavigationFragment : Fragment(), Dismissible, TitledScreen {

    protected val handler = Handler()

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    /**
     * Does nothing here; a screen that needs the whole height overrides it.
     */
    open fun hideBottomNavigation() {
    }

    /**
     * Fragment of support library 28 has no requireView. Throws when no view exists.
     */
    fun requireView(): View = view!!


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onAttach(context: Context) {
        // The locale is applied before the title below is resolved, so the title uses the chosen
        // language.
        LocaleUtils.setLocale(context, AppPreferences.getLocale(context))
        activity?.setTitle(getTitleResId())
        super.onAttach(context)
    }

    override fun onDestroyView() {
        // Pending runnables are dropped so none run against a destroyed view.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }


    /**
     * Subclasses override this to show the add button.
     */
    override fun showsAddButton(): Boolean {
        return false
    }

    /**
     * initViews runs only once the inflated view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        hideBottomNavigation()
        initViews()
    }

}
