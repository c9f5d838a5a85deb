/*
 * Implemented by hosts that IapManager notifies after storing the pro flag.
 */
package com.meldaro.diaries.logic.billing

interface PurchaseListener {
    fun onPurchaseResult(isProEnabled: Boolean)
    fun onMessage(message: String)
}
