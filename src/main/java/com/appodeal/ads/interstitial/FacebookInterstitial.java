/*
 * Loads and shows a Facebook Audience Network interstitial. It holds one InterstitialAd, which
 * load creates and destroy releases. Ad events go to a FacebookAdListener bound to the request.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.FacebookNetwork;
import com.facebook.ads.InterstitialAd;

import org.json.JSONException;

public class FacebookInterstitial extends InterstitialNetworkAd<FacebookNetwork> {
    private InterstitialAd facebookAd;

    public FacebookInterstitial(FacebookNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        // An ad that is loaded but invalidated is not shown. Like a missing ad, it reports a show
        // failure.
        if (facebookAd != null && facebookAd.isAdLoaded() && !facebookAd.isAdInvalidated()) {
            facebookAd.show();
        } else {
            InterstitialController.getCallback().onAdShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        // Below API level 15 the load fails at once with an internal error, and no ad is created.
        if (Build.VERSION.SDK_INT < 15) {
            InterstitialController.getCallback().onAdLoadError(adRequest, this, AdErrorType.InternalError);
            return;
        }
        String placementId = getAdUnitJson().getString("facebook_key");
        getAdNetwork().initialize(activity);
        facebookAd = new InterstitialAd(activity, placementId);
        facebookAd.setAdListener(new FacebookAdListener(adRequest, this));
        facebookAd.loadAd();
    }

    @Override
    protected void destroy(Context context) {
        if (facebookAd != null) {
            facebookAd.destroy();
            // Cleared so a later show reports a failure rather than touching a destroyed ad.
            facebookAd = null;
        }
    }
}
