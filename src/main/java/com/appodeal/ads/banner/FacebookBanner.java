/*
 * Loads one banner through the Facebook Audience Network SDK. On devices below API level 15, load
 * reports an internal error and stops. Otherwise it initializes the network, picks a height of 90
 * or 50 by the tablet check, then creates the AdView and loads it with a FacebookBannerListener.
 * getView returns the view until onDestroy releases it.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.networks.FacebookNetwork;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import org.json.JSONException;

public class FacebookBanner extends BaseAd<FacebookNetwork> {
    private AdView adView;

    public FacebookBanner(FacebookNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
        // On these API levels the controller receives InternalError and no view is created, so
        // getView returns null.
        if (Build.VERSION.SDK_INT < 15) {
            BannerController.getInstance().onError(request, this, AdErrorType.InternalError);
            return;
        }
        String unitId = getParams().getString("facebook_key");
        getNetwork().initialize(activity);
        AdSize adViewSize;
        int height;
        if (BannerController.isTablet()) {
            adViewSize = AdSize.BANNER_HEIGHT_90;
            height = 90;
        } else {
            adViewSize = AdSize.BANNER_HEIGHT_50;
            height = 50;
        }
        // The stored height always matches the chosen size: 90 on tablets and 50 otherwise.
        this.height = height;
        adView = new AdView(activity, unitId, adViewSize);
        adView.setAdListener(new FacebookBannerListener(request, this));
        adView.loadAd();
    }

    @Override
    protected void onDestroy(Context context) {
        if (adView != null) {
            adView.destroy();
            // Nulling makes repeated destroy calls no-ops, and getView then returns null.
            adView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }
}
