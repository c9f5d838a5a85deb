/*
 * Loads a 300x250 Amazon AdLayout for a request and exposes it as the banner view. load sets the
 * app key from params, turns on SDK testing in test mode, attaches an AmazonAdListener that
 * reports load results, and starts the load with targeting options. destroy releases the layout
 * and clears the field, after which getView returns null.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.appodeal.ads.AdType;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.Request;
import com.appodeal.ads.networks.AmazonNetwork;

import org.json.JSONException;

public class AmazonBanner extends BaseAd<AmazonNetwork> {
    private AdLayout adLayout;

    public AmazonBanner(AmazonNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, Request request, int i) throws JSONException {
        // The app key is set globally on AdRegistration before the layout exists; a missing key
        // throws JSONException and nothing is created.
        AdRegistration.setAppKey(getParams().getString("amazon_key"));
        if (AdType.testMode) {
            AdRegistration.enableTesting(true);
        }
        adLayout = new AdLayout(activity, AdSize.SIZE_300x250);
        final AmazonAdListener listener = new AmazonAdListener(request, this);
        adLayout.setListener(listener);
        // Wrap-content params let the layout take the ad's own dimensions inside its parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLayout.setLayoutParams(layoutParams);
        // geolocation only when tracking is not limited and consent does not restrict it
        AdTargetingOptions adTargetingOptions = new AdTargetingOptions()
                .enableGeoLocation(!GlobalSettings.limitTracking && !ConsentManager.isRestricted());
        // The listener was attached above, before loadAd, so results reach the callback.
        adLayout.loadAd(adTargetingOptions);
    }

    @Override
    protected void destroy(Context context) {
        if (adLayout != null) {
            adLayout.destroy();
            adLayout = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adLayout;
    }
}
