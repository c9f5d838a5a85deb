/*
 * Loads a Facebook AdView of 250 dp height for a request and exposes it as the banner view.
 * Results go through FacebookListener; destroy releases the view and clears the field.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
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
    public void load(Activity activity, Request request, int i) throws JSONException {
        // On API levels below 15 the load reports InternalError and returns without a view, so
        // getView then yields null.
        if (Build.VERSION.SDK_INT < 15) {
            AdManager.getCallback().onError(request, this, AdErrorType.InternalError);
            return;
        }
        String key = getParams().getString("facebook_key");
        // Network init runs first so the SDK is ready before the view is built.
        getNetwork().init(activity);
        adView = new AdView(activity, key, AdSize.RECTANGLE_HEIGHT_250);
        adView.setAdListener(new FacebookListener(request, this));
        adView.loadAd();
    }

    @Override
    protected void destroy(Context context) {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }
}
