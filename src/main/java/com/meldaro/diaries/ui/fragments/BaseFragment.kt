/*
 * Gives screens one refresh path: refreshData runs both on onRefresh and whenever the prolonged
 * broadcast arrives while the fragment is attached.
 */
package com.meldaro.diaries.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.meldaro.diaries.components.interfaces.ScreenContract

abstract class BaseFragment : BaseNavigationFragment(), ScreenContract {

    abstract fun refreshData()

    override fun onRefresh() {
        refreshData()
    }

    override fun onAttach(context: Context) {
        // Registered here and unregistered in onDetach, so the receiver only lives between attach
        // and detach; it is created with the fragment, before onAttach.
        activity?.registerReceiver(prolongedReceiver, IntentFilter("com.meldaro.diaries.housekeeping.ACTION_PROLONGED"))
        super.onAttach(context)
    }

    override fun onDetach() {
        activity?.unregisterReceiver(prolongedReceiver)
        super.onDetach()
    }

    private val prolongedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
