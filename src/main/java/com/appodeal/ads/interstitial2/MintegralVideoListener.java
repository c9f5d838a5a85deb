/*
 * Forwards the Mintegral handler's load, show, close and click events to the shared callbacks,
 * tagged with the request and adapter passed at construction. The string and boolean arguments of
 * the events are ignored.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListenr;

class MintegralVideoListener implements InterstitialVideoListenr {
    private final AdRequest3 adRequest;
    private final AdAdapter adapter;

    MintegralVideoListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    @Override
    public void onVideoLoadSuccess(String s) {
        AdCallbackManager.getCallbacks().onAdLoaded(adRequest, adapter);
    }

    @Override
    public void onVideoLoadFail(String s) {
        AdCallbackManager.getCallbacks().onAdLoadFailed(adRequest, adapter);
    }

    @Override
    public void onAdShow() {
        AdCallbackManager.getCallbacks().onAdShown(adRequest, adapter);
    }

    @Override
    public void onShowFail(String s) {
        // Unlike the other events, a show failure carries no request or adapter, only the flag
        // passed as true.
        AdCallbackManager.getCallbacks().onShowFailed(true);
    }


    @Override
    public void onAdClose(boolean b) {
        AdCallbackManager.getCallbacks().onAdClosed(adRequest, adapter);
    }

    @Override
    public void onVideoAdClicked(String s) {
        AdCallbackManager.getCallbacks().onAdClicked(adRequest, adapter);
    }
}
