/*
 * Loads an AdMob medium-rectangle banner for a request and exposes the AdView as the banner view.
 * load reads the unit id, initialises the network, builds the view and its request, and hands
 * results to AdMobListener. destroy tears the view down, after which getView returns null.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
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

    @Override
    public void load(Activity activity, Request request, int i) throws JSONException {
        // getString throws JSONException when the key is missing, so load fails before any view is
        // made.
        String adUnitId = getParams().getString("admob_key");
        getNetwork().init(activity);
        adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        final AdRequest adRequest = getNetwork().createRequest(activity);
        // The listener is set before loadAd so no callback from this load is missed.
        adView.setAdListener(new AdMobListener(request, this));
        adView.loadAd(adRequest);
    }

    @Override
    protected void destroy(Context context) {
        if (adView != null) {
            // Detaching the listener first keeps late SDK callbacks from reporting on a destroyed
            // banner.
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }
}
