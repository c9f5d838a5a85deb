/*
 * Receives Vungle load and play callbacks and reports them for one request, adapter and expected
 * placement id. The loaded flag is set only when that placement loads and is playable, and it
 * decides how onError is read. Before loading, errors count as load failures; afterwards they
 * count as show failures, or as expiry for one exception code.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

class VungleAdListener implements LoadAdCallback, PlayAdCallback {

    private final AdRequest3 adRequest;
    private final AdAdapter adapter;
    private final String adId;
    /**
     * Set once, when the expected placement loads and is playable, and never reset here.
     */
    boolean loaded;

    VungleAdListener(AdRequest3 adRequest, AdAdapter adapter, String adId) {
        this.adRequest = adRequest;
        this.adapter = adapter;
        this.adId = adId;
    }

    @Override
    public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        // One onAdEnd can report up to three events, always in this order: finished, then clicked,
        // then closed.
        if (wasSuccessfulView)
            AdCallbackManager.getEventHandler().onFinished(adRequest, adapter);
        if (wasCallToActionClicked)
            AdCallbackManager.getEventHandler().onClicked(adRequest, adapter);
        AdCallbackManager.getEventHandler().onClosed(adRequest, adapter);
    }

    @Override
    public void onAdLoad(String placementReferenceId) {
        // A load for a different placement id, or one that Vungle cannot play, is reported as a
        // load failure.
        if (placementReferenceId.equals(adId) && Vungle.canPlayAd(adId)) {
            AdCallbackManager.getEventHandler().onLoaded(adRequest, adapter);
            loaded = true;
        } else {
            AdCallbackManager.getEventHandler().onLoadFailed(adRequest, adapter);
        }
    }

    @Override
    public void onAdStart(String s) {
        AdCallbackManager.getEventHandler().onShown(adRequest, adapter);
    }

    @Override
    public void onError(String placementReferenceId, Throwable throwable) {
        if (loaded) {
            // A throwable that is not a VungleException has no code to check and is treated as a
            // show failure.
            VungleException vungleException = throwable instanceof VungleException? (VungleException) throwable : null;
            // Example: after loading, a VungleException with code 4 reports onExpired; any other
            // code or throwable reports onShowFailed.
            if (!(vungleException != null && vungleException.getExceptionCode() == 4)) {
                AdCallbackManager.getEventHandler().onShowFailed(true);
            } else {
                AdCallbackManager.getEventHandler().onExpired(adRequest, adapter);
            }
        } else {
            AdCallbackManager.getEventHandler().onLoadFailed(adRequest, adapter);
        }
    }
}
