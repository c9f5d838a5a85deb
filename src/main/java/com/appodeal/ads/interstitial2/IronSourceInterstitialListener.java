/*
 * Relays ironSource interstitial callbacks to the shared event handler for one request and
 * adapter, and keeps the IronSourceNetwork state in step. When an ad is ready, the network updates
 * the adapter before loaded is reported. A load failure clears the instance and resets the
 * network's loading state. A close or a show failure clears the instance and marks the network as
 * not showing. The opened callback is ignored, and shown is reported on show success.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.IronSourceNetwork;

class IronSourceInterstitialListener implements com.ironsource.mediationsdk.f.e {

    private final AdRequest3 adRequest;
    private final AdAdapter adapter;

    IronSourceInterstitialListener(AdRequest3 request, AdAdapter adAdapter) {
        adRequest = request;
        adapter = adAdapter;
    }

    @Override
    public void onInterstitialAdReady(String instanceId) {
        // Any exception from updateAdapter is swallowed, so loaded is still reported even if the
        // adapter could not be updated.
        try {
            ((IronSourceNetwork) adapter.getNetwork()).updateAdapter(adapter);
        } catch (Exception ignored) {
        }
        AdCallbackManager.getEventHandler().onLoaded(adRequest, adapter);
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, com.ironsource.mediationsdk.d.b_2 adError) {
        ((IronSourceNetwork) adapter.getNetwork()).clearInstance(instanceId);
        ((IronSourceNetwork) adapter.getNetwork()).resetLoading();
        // The instance is cleared and loading is reset before the failure is reported, so handlers
        // reacting to the event already see that state.
        AdCallbackManager.getEventHandler().onLoadFailed(adRequest, adapter);
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {

    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        ((IronSourceNetwork) adapter.getNetwork()).clearInstance(instanceId);
        ((IronSourceNetwork) adapter.getNetwork()).setShowing(false);

        // The showing flag is cleared before onClosed, so handlers for the close event see the
        // network as not showing.
        AdCallbackManager.getEventHandler().onClosed(adRequest, adapter);
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, com.ironsource.mediationsdk.d.b_2 adError) {
        ((IronSourceNetwork) adapter.getNetwork()).clearInstance(instanceId);
        ((IronSourceNetwork) adapter.getNetwork()).setShowing(false);

        // Like a close, a failed show clears the instance and the showing flag first, then reports
        // the failure with the flag true.
        AdCallbackManager.getEventHandler().onShowFailed(true);
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        AdCallbackManager.getEventHandler().onClicked(adRequest, adapter);
    }

    @Override
    public void onInterstitialAdShowSucceeded(String instanceId) {
        AdCallbackManager.getEventHandler().onShown(adRequest, adapter);
    }
}
