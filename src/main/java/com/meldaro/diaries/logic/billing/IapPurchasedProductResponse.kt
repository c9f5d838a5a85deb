/*
 * One owned item from getPurchases: its product id and purchase token.
 */
package com.meldaro.diaries.logic.billing

data class IapPurchasedProductResponse(val productId: String, private val token: String)
