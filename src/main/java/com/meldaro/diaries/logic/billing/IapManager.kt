/*
 * Connects one activity to the Play in-app billing service (API 3, "inapp" items) and turns its
 * answers into a stored pro flag. bind() starts the connection. Once it is up, a MainActivity host
 * runs a ProVersionCheckTask that reads owned purchases off the main thread. purchase() launches
 * the buy flow, and handlePurchaseResult() reads what comes back. Ownership outcomes end in
 * recordPurchase(), and unbind() releases the service and cancels the check.
 */
package com.meldaro.diaries.logic.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.support.design.widget.AppBarLayout
import android.support.design.widget.Snackbar
import android.widget.FrameLayout

import com.android.vending.billing.IInAppBillingService
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.ui.activities.MainActivity

import org.json.JSONException
import org.json.JSONObject

class IapManager(val activity: Activity) {

    /**
     * Null until onServiceConnected runs and again after a disconnect; while null,
     * getPurchasedProducts returns an empty list and purchase does nothing.
     */
    private var service: IInAppBillingService? = null
    private var task: ProVersionCheckTask? = null

    private val apiVersion = 3
    private val billingType = "inapp"

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }

        // Only a MainActivity host triggers the ownership check, so other activities get a
        // connection without refreshing the stored flag.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@IapManager.service = IInAppBillingService.Stub.asInterface(service)
            if (activity is MainActivity) {
                task = ProVersionCheckTask(this@IapManager)
                ContextUtils.executeOnThreadPool(task!!)
            }
        }
    }

    /**
     * Makes a synchronous remote call, so it runs on ProVersionCheckTask's background thread. Each
     * purchase string is parsed as JSON, and an entry lacking productId or purchaseToken is logged
     * and skipped.
     */
    fun getPurchasedProducts(): List<IapPurchasedProductResponse> {
        val purchasedProducts = ArrayList<IapPurchasedProductResponse>()
        try {
            val response = service?.getPurchases(apiVersion, activity.packageName, billingType, null)
            if (isResponseOk(response)) {
                val productsList = response!!.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                if (productsList != null) {
                    for (data in productsList) {
                        try {
                            val jsonObject = JSONObject(data)
                            val productId = jsonObject.getString("productId")
                            val token = jsonObject.getString("purchaseToken")
                            purchasedProducts.add(IapPurchasedProductResponse(productId, token))
                        } catch (e: JSONException) {
                            Logger.logThrowable(e)
                        }
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.logThrowable(e)
        }
        return purchasedProducts
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle without RESPONSE_CODE also counts as
     * ok.
     */
    private fun isResponseOk(response: Bundle?) = response != null && response.getInt("RESPONSE_CODE") == 0

    private fun isAlreadyOwned(response: Bundle?) = response != null && response.getInt("RESPONSE_CODE") == 7

    fun purchase(iap: String) {
        try {
            val response = service?.getBuyIntent(apiVersion, activity.packageName, iap, billingType, "DEVELOPER_PAYLOAD_PLACEHOLDER")
            // On success the returned PendingIntent opens the store's purchase screen, and its
            // result reaches the activity with request code 181.
            if (isResponseOk(response)) {
                val pendingIntent: PendingIntent = response!!.getParcelable("BUY_INTENT")
                activity.startIntentSenderForResult(pendingIntent.intentSender, 181, null, 0, 0, 0)
            } else if (isAlreadyOwned(response)) {
                val msg = activity.getString(R.string.error_purchase_already_owned)
                showSnackbar(msg)
                recordPurchase(true)
            }
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    private fun showSnackbar(s: String) {
        Snackbar.make(activity.findViewById<FrameLayout>(R.id.container), s, Snackbar.LENGTH_LONG).show()
    }

    fun bind(): Boolean {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        intent.setPackage("com.android.vending")
        return activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinds only while service is non-null; cancelling the task makes AsyncTask skip
     * onPostExecute, so no stale result is recorded.
     */
    fun unbind() {
        if (service != null) {
            activity.unbindService(serviceConnection)
        }
        if (task != null) {
            task!!.cancel(true)
        }
    }

    /**
     * Persists the flag under key_purchased first, so the stored value is already updated when a
     * PurchaseListener host is told.
     */
    fun recordPurchase(isProEnabled: Boolean) {
        AppPreferences.putBoolean(activity, activity.getString(R.string.key_purchased), isProEnabled)
        if (activity is PurchaseListener) {
            activity.onPurchaseResult(isProEnabled)
        }
    }

    /**
     * A null intent, or any code other than 0 or 1, shows the failure message; 1 is the user
     * cancelling. A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
     */
    fun handlePurchaseResult(data: Intent?) {
        if (data == null) {
            val msg = activity.getString(R.string.purchase_failed)
            showSnackbar(msg)
        } else {
            val responseCode = data.getIntExtra("RESPONSE_CODE", 0)
            if (responseCode == 0) {
                // Posting to the app bar runs the success steps later on the UI thread.
                activity.findViewById<AppBarLayout>(R.id.app_bar).post {
                    val msg = activity.getString(R.string.purchase_success)
                    showSnackbar(msg)
                    (activity as MainActivity).onPurchaseCompleted()
                    recordPurchase(true)
                }
            } else if (responseCode == 1) {
                val msg = activity.getString(R.string.purchase_cancelled)
                showSnackbar(msg)
            } else {
                val msg = activity.getString(R.string.purchase_failed)
                showSnackbar(msg)
            }
        }
    }
}
