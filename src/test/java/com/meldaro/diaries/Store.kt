package com.meldaro.diaries

import android.content.ComponentName
import android.content.Intent
import android.os.AsyncTask
import com.android.vending.billing.StoreBillingService
import com.j256.ormlite.misc.TransactionManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Puts the store's billing stand-in where the app binds it, as the store app would be on a phone. */
object Store {

    fun install() {
        clearTransactionLevels()
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val service = Robolectric.buildService(StoreBillingService::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName("com.android.vending", StoreBillingService::class.java.name), service.onBind(intent))
    }

    /**
     * ORMLite 5.1 keeps a per-thread count of open transactions in a static ThreadLocal. Here the
     * main and AsyncTask threads live on from test to test while each test has a new database, so a
     * count an earlier test left raised would keep a later batch insert on that thread uncommitted.
     * A started process has these counts at 0.
     */
    private fun clearTransactionLevels() {
        val level = TransactionManager::class.java.getDeclaredField("transactionLevelThreadLocal")
                .apply { isAccessible = true }.get(null) as ThreadLocal<*>
        level.remove()
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        // One task on each pool thread: each waits at the barrier until all threads have one.
        val barrier = CyclicBarrier(pool.poolSize.coerceAtLeast(1))
        repeat(barrier.parties) { pool.execute { level.remove(); barrier.await(5, TimeUnit.SECONDS) } }
    }
}
