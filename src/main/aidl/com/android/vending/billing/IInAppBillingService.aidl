/*
 * The store's in-app billing interface, version 3, as the app calls it: only getBuyIntent and
 * getPurchases are declared. Their transaction ids (2 and 3) are the ones they have in the
 * store's full interface (isBillingSupported 0, getSkuDetails 1, getBuyIntent 2, getPurchases 3,
 * consumePurchase 4), so the generated proxy speaks the store's protocol.
 */
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    /**
     * Returns RESPONSE_CODE and, when it is 0 (OK), BUY_INTENT: a PendingIntent that starts the
     * purchase flow; 7 means the item is already owned.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    /**
     * Returns RESPONSE_CODE and, when it is 0 (OK), INAPP_PURCHASE_ITEM_LIST,
     * INAPP_PURCHASE_DATA_LIST (one JSON object per purchase) and INAPP_DATA_SIGNATURE_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;
}
