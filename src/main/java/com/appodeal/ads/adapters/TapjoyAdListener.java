/*
 * Relays Tapjoy placement and video events for one ad request to AdManager's callback, passing
 * along the adapter it was built for. A failed request, or a successful request with no content
 * available, counts as a load failure. A successful request that has content waits for
 * onContentReady to report loaded. Show and dismiss are forwarded, video completion reports the ad
 * as finished, and purchase, reward, video start and video error events are ignored.
 */
package com.appodeal.ads.adapters;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;

class TapjoyAdListener implements TJPlacementListener, TJPlacementVideoListener {

    private final AdRequest3 adRequest;
    private final AdAdapter adapter;

    TapjoyAdListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // A success with content available reports nothing here; loaded is sent from
        // onContentReady.
        if (!tjPlacement.isContentAvailable()) {
            AdManager.getCallback().notifyLoadFailed(adRequest, adapter);
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        AdManager.getCallback().notifyLoadFailed(adRequest, adapter);
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        AdManager.getCallback().notifyLoaded(adRequest, adapter);
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        AdManager.getCallback().notifyShown(adRequest, adapter);
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        AdManager.getCallback().notifyDismissed(adRequest, adapter);
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest,
                                String s, int i) {
    }

    @Override
    public void onVideoStart(TJPlacement tjPlacement) {
    }

    @Override
    public void onVideoError(TJPlacement tjPlacement, String s) {
    }

    @Override
    public void onVideoComplete(TJPlacement tjPlacement) {
        AdManager.getCallback().notifyFinished(adRequest, adapter);
    }

}
