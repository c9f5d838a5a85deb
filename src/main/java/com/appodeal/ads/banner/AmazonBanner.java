/*
 * Loads one fixed-size banner through the Amazon ads SDK. load registers the app key from params
 * and turns on test mode when AdType.testing is set. It builds an AdLayout sized for a tablet or a
 * phone, with a matching inherited height, and attaches an AmazonBannerListener that reports to
 * the controller. The load then runs with geolocation only when it is allowed. getView returns the
 * layout until onDestroy releases it.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.appodeal.ads.AdType;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.networks.AmazonNetwork;

import org.json.JSONException;

public class AmazonBanner extends BaseAd<AmazonNetwork> {

    private AdLayout adLayout;

    public AmazonBanner(AmazonNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
        String amazonKey = getParams().getString("amazon_key");

        // The app key is set on AdRegistration before the layout is built and loaded.
        AdRegistration.setAppKey(amazonKey);
        if (AdType.testing) {
            AdRegistration.enableTesting(true);
        }
        int height;
        // Size and stored height are set as a pair: 728x90 with 90 on tablets, 320x50 with 50
        // otherwise.
        if (BannerController.isTablet()) {
            adLayout = new AdLayout(activity, AdSize.SIZE_728x90.disableScaling());
            height = 90;
        } else {
            adLayout = new AdLayout(activity, AdSize.SIZE_320x50.disableScaling());
            height = 50;
        }
        this.height = height;
        com.amazon.device.ads.AdListener listener = new AmazonBannerListener(request, this);
        adLayout.setListener(listener);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLayout.setLayoutParams(layoutParams);
        AdTargetingOptions options = new AdTargetingOptions()
                .enableGeoLocation(!GlobalSettings.disableLocation && !ConsentManager.isRestricted());
        adLayout.loadAd(options);
    }

    @Override
    protected void onDestroy(Context context) {
        if (adLayout != null) {
            adLayout.destroy();
            // Nulling makes repeat calls no-ops, and getView then returns null.
            adLayout = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adLayout;
    }
}
