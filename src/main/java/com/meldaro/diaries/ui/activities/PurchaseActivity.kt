/*
 * Hosts PurchaseFragment and passes purchase requests to an IapManager. The manager is bound in
 * initScreen and unbound in onDestroy. onMessage starts a purchase for the given item string.
 * Results that return under request code 181 go to the manager, and onPurchaseResult then closes
 * the screen.
 */
package com.meldaro.diaries.ui.activities

import android.app.Activity
import android.content.Intent
import com.meldaro.diaries.R
import com.meldaro.diaries.logic.billing.IapManager
import com.meldaro.diaries.logic.billing.PurchaseListener
import com.meldaro.diaries.ui.purchase.PurchaseFragment

class PurchaseActivity : BaseActivity(), PurchaseListener {
    /**
     * Assigned in initScreen, which BaseActivity.onCreate calls, so it is set before onMessage,
     * onActivityResult or onDestroy use it.
     */
    private lateinit var purchaseManager: IapManager

    override fun getLayoutId(): Int {
        return R.layout.activity_container
    }

    override fun onMessage(iap: String) {
        purchaseManager.purchase(iap)
    }

    override fun onPurchaseResult(purchased: Boolean) {
        // RESULT_OK is returned whatever the value of purchased, so the caller learns only that
        // the flow ended.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun initScreen() {
        purchaseManager = IapManager(this)
        purchaseManager.bind()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager.beginTransaction().replace(R.id.container,
                PurchaseFragment()).commit()
    }

    override fun onDestroy() {
        purchaseManager.unbind()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 181 goes to the purchase manager; every other code follows the default
        // handling.
        if (requestCode == 181) {
            purchaseManager.handlePurchaseResult(data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
