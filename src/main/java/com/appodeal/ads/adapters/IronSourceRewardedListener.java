/*
 * Turns availability, open, click, reward, close and show-failure callbacks for one demand-only
 * instance into video-controller events for a single request and adapter. Availability drives load
 * results. A true report for this listener's instance marks the adapter as the network's loaded
 * one and reports loaded. Any other report becomes expired or error, depending on wasAvailable,
 * the state carried between calls.
 */
package com.appodeal.ads.adapters;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.IronSourceNetwork;

class IronSourceRewardedListener implements com.ironsource.mediationsdk.f.f {

    /**
     * Previous availability value. It starts false, so a first unavailable report is an error, not
     * an expiry.
     */
    boolean wasAvailable = false;

    private final AdRequest3 adRequest;
    private final AdAdapter adAdapter;
    private final String instanceId;

    IronSourceRewardedListener(AdRequest3 adRequest, AdAdapter adAdapter, String instanceId) {
        this.adRequest = adRequest;
        this.adAdapter = adAdapter;
        this.instanceId = instanceId;
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId, com.ironsource.mediationsdk.e.k placement) {
        AdController.getVideoController().onClicked(adRequest, adAdapter);
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        AdController.getVideoController().onClosed(adRequest, adAdapter);
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        AdController.getVideoController().onShown(adRequest, adAdapter);
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId, com.ironsource.mediationsdk.e.k placement) {
        AdController.getVideoController().onFinished(adRequest, adAdapter);
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, com.ironsource.mediationsdk.d.b_2 error) {
        AdController.getVideoController().onShowFailed(true);
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(String instanceId, boolean available) {
        // The instanceId parameter is compared to the field. A true report for another instance
        // takes the else branch as if the ad were unavailable.
        if (available && instanceId.equals(this.instanceId)) {
            // A failure while casting the network or recording the loaded adapter is swallowed, so
            // onLoaded is still reported.
            try {
                ((IronSourceNetwork) adAdapter.getNetwork()).setLoadedAdapter(adAdapter);
            } catch (Exception ignored) {

            }
            AdController.getVideoController().onLoaded(adRequest, adAdapter);
        } else {
            // an ad that was available before and is gone now has expired
            if (wasAvailable) {
                AdController.getVideoController().onExpired(adRequest, adAdapter);
            } else {
                AdController.getVideoController().onError(adRequest, adAdapter);
            }
        }
        // This is stored after every call, so true followed by false yields onExpired. For
        // example, reports of false, true, false give error, loaded, expired.
        wasAvailable = available;
    }

}
