/*
 * Runs the owned-purchases query off the main thread and hands a yes/no pro answer to
 * IapManager.recordPurchase on the main thread.
 */
package com.meldaro.diaries.logic.billing

import android.os.AsyncTask

class ProVersionCheckTask(private val iapManager: IapManager) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg voids: Void?): Boolean {
        return hasProVersion(*voids)
    }

    override fun onPostExecute(isProEnabled: Boolean) {
        deliverResult(isProEnabled)
    }

    override fun onCancelled() {
        // Nothing to do...
    }

    /**
     * True when any owned item has the id pro_version; an empty list from a failed query yields
     * false.
     */
    protected fun hasProVersion(vararg voids: Void?): Boolean {
        return iapManager.getPurchasedProducts().find { it.productId == "pro_version" } != null
    }

    protected fun deliverResult(isProEnabled: Boolean) = iapManager.recordPurchase(isProEnabled)
}
