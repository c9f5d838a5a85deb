/*
 * Handles Vungle load and play events for one request, adapter and placement, and forwards them to
 * AdController. The loaded flag splits errors: before a successful load they count as load
 * failures, and after it they count as show failures or expiry.
 */
package com.appodeal.ads.adapters;

import com.appodeal.ads.AdController;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

class VungleAdCallback implements LoadAdCallback, PlayAdCallback {
    /**
     * Package-visible so VungleRewardedAd can mark an already playable ad as loaded.
     */
    boolean loaded;

    private final AdRequest3 request;
    private final AdAdapter owner;
    private final String placementId;

    VungleAdCallback(AdRequest3 request, AdAdapter owner, String placementId) {
        this.request = request;
        this.owner = owner;
        this.placementId = placementId;
    }

    /**
     * Order of reports: finished if completed, then clicked if clicked, then closed in every case.
     */
    public void onAdEnd(String id, boolean completed, boolean isClicked) {
        if (completed) {
            AdController.getCallback().onFinished(request, owner);
        }
        if (isClicked) {
            AdController.getCallback().onClicked(request, owner);
        }
        AdController.getCallback().onClosed(request, owner);
    }

    public void onAdLoad(String id) {
        // A load event for another placement id, or for an ad that still can't play, is reported
        // as a load failure.
        if (id.equals(placementId) && Vungle.canPlayAd(placementId)) {
            AdController.getCallback().onLoaded(request, owner);
            loaded = true;
        } else {
            AdController.getCallback().onLoadFailed(request, owner);
        }
    }

    public void onAdStart(String id) {
        AdController.getCallback().onShown(request, owner);
    }

    public void onError(String id, Throwable exception) {
        if (loaded) {
            VungleException ve = exception instanceof VungleException ? (VungleException) exception : null;
            // Exception code 4 maps to expiry. Any other code, or an error that isn't a
            // VungleException, reports a show failure.
            if (ve != null && ve.getExceptionCode() == 4) {
                AdController.getCallback().onExpired(request, owner);
            } else {
                AdController.getCallback().onShowFailed(true);
            }
        } else {
            AdController.getCallback().onLoadFailed(request, owner);
        }
    }
}
