package com.meldaro.diaries

import android.content.ComponentName
import android.content.Intent
import com.android.vending.billing.StoreBillingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Puts the store's billing stand-in where the app binds it, as the store app would be on a phone. */
object Store {

    fun install() {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val service = Robolectric.buildService(StoreBillingService::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName("com.android.vending", StoreBillingService::class.java.name), service.onBind(intent))
    }
}
