/*
 * Receives AppLovin ad events and forwards them to the AdController callback, tagged with the
 * request and adapter given at construction. One instance serves the click, display, load, reward
 * and playback listener roles, so a single object follows an ad from loading to closing.
 */
package com.appodeal.ads.adapters;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;

import java.util.Map;

class AppLovinAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
    private final AdAdapter adapter;
    private final AdRequest3 adRequest;

    AppLovinAdListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    public void adClicked(AppLovinAd ad) {
        AdController.getCallback().onClicked(adRequest, adapter);
    }

    public void adDisplayed(AppLovinAd ad) {
        AdController.getCallback().onShown(adRequest, adapter);
    }

    public void adHidden(AppLovinAd ad) {
        AdController.getCallback().onClosed(adRequest, adapter);
    }

    public void adReceived(AppLovinAd ad) {
        AdController.getCallback().onLoaded(adRequest, adapter);
    }

    /**
     * The error code is dropped, so every load failure is reported the same way.
     */
    public void failedToReceiveAd(int code) {
        AdController.getCallback().onLoadFailed(adRequest, adapter);
    }

    /**
     * The decline, quota, reward-validation and playback-start events are accepted but forward
     * nothing.
     */
    public void userDeclinedToViewAd(AppLovinAd ad) {

    }

    public void userOverQuota(AppLovinAd ad, Map response) {

    }

    public void userRewardRejected(AppLovinAd ad, Map response) {

    }

    public void validationRequestFailed(AppLovinAd ad, int errorCode) {

    }

    public void userRewardVerified(AppLovinAd ad, Map response) {

    }

    public void videoPlaybackBegan(AppLovinAd ad) {

    }

    /**
     * Only a fully watched video counts as finished. percentViewed is ignored, so a partial view
     * reports nothing here.
     */
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        if (fullyWatched) {
            AdController.getCallback().onFinished(adRequest, adapter);
        }
    }
}
