// Stands in for the store's in-app billing service (the service the store app binds for the
// action "com.android.vending.billing.InAppBillingService.BIND"), which does not exist here. It
// implements IInAppBillingService (src/main/aidl) and answers that nothing is bought:
// getPurchases returns RESPONSE_CODE 0 (OK) with empty lists. getBuyIntent answers 7
// (ITEM_ALREADY_OWNED) for a product marked as bought, and otherwise 0 (OK) with a BUY_INTENT that
// opens BuyActivity, the store's purchase dialog. This store sells nothing, so the dialog acts as a
// user who backs out of it: it finishes at once with RESULT_CANCELED and RESPONSE_CODE 1
// (USER_CANCELED); only when the product was marked as bought meanwhile does it finish with
// RESULT_OK and RESPONSE_CODE 0. Only a test marks a product as bought, by calling
// setPurchased(sku, true); it is then listed by getPurchases. Neither the service nor the dialog
// is in the manifest: a test registers the service's binder for the bind intent with Robolectric's
// ShadowApplication, and starts the dialog from the intent the buy intent sent.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class StoreBillingService extends Service {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> purchased = new CopyOnWriteArraySet<>();

    /** For tests only: marks the product as bought (or no longer bought). */
    public static void setPurchased(String sku, boolean isPurchased) {
        if (isPurchased) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            if (purchased.contains(sku)) {
                response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            } else {
                Intent dialog = new Intent(StoreBillingService.this, BuyActivity.class).putExtra("sku", sku);
                response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                response.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, dialog,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String sku : purchased) {
                try {
                    data.add(new JSONObject()
                            .put("packageName", packageName)
                            .put("productId", sku)
                            .put("purchaseState", 0)
                            .put("purchaseToken", "token-" + sku)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                items.add(sku);
                // An empty signature, unlike the store, which signs each purchase's data.
                signatures.add("");
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The store's purchase dialog: answers at once, as described at the top of this file. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            boolean bought = purchased.contains(getIntent().getStringExtra("sku"));
            setResult(bought ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE",
                    bought ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED));
            finish();
        }
    }
}
