/*
 * Loads one banner through the Google Mobile Ads SDK and keeps the resulting view for display.
 * load reads the unit id from the ad's params and picks a size and the inherited height from the
 * controller's smart-banner flag, the tablet check and the screen height. It then starts the
 * request, and results reach the controller through an AdMobBannerListener. getView returns the
 * view that load created, and onDestroy releases it.
 */
package com.appodeal.ads.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.AdMobNetwork;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;

public class AdMobBanner extends BaseAd<AdMobNetwork> {
    private AdView adView;

    public AdMobBanner(AdMobNetwork network) {
        super(network);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
        // getString throws JSONException when the key is absent, so a missing unit id ends load
        // before any view is made.
        String adUnitId = getParams().getString("admob_key");

        // The network is initialized with the activity before the view and the request builder use
        // it.
        getNetwork().initialize(activity);

        adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);

        int height;
        float screenHeight = TrackerUtils.getScreenHeight(activity);
        if (BannerController.smartBanner) {
            adView.setAdSize(AdSize.SMART_BANNER);
            // The stored height follows the screen height in three bands: for example 400 gives
            // 32, 600 gives 50 and 721 gives 90.
            if (screenHeight <= 400) {
                height = 32;
            } else if (screenHeight > 720) {
                height = 90;
            } else {
                height = 50;
            }
        } else if (!BannerController.isTablet()) {
            adView.setAdSize(AdSize.BANNER);
            height = 50;
        } else {
            adView.setAdSize(AdSize.LEADERBOARD);
            height = 90;
        }
        this.height = height;

        AdRequest adRequest = getNetwork().buildRequest(activity);
        // The listener receives the size set above, so setAdSize must run before this line.
        adView.setAdListener(new AdMobBannerListener(request, this, adView.getAdSize()));
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy(Context context) {
        if (adView != null) {
            // Clearing the listener before destroy means the destroyed view has no listener left
            // to report to the controller.
            adView.setAdListener(null);
            adView.destroy();
            // Nulling the field makes a second onDestroy a no-op, and getView then returns null.
            adView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }
}
