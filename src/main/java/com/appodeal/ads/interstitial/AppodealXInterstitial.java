/*
 * Loads an AppodealX interstitial from an ad unit URL and shows it on demand. load checks the URL,
 * optionally appends request parameters, gathers adapter filters from the network and starts an
 * InterstitialAd that reports through an AppodealXAdListener. show, cancel and destroy all act on
 * the same fullScreenAd field.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodeal.ads.settings.RequestSettings;
import com.appodealx.sdk.FullScreenAd;
import com.appodealx.sdk.InterstitialAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppodealXInterstitial extends InterstitialNetworkAd<AppodealXNetwork> {
    FullScreenAd fullScreenAd;

    public AppodealXInterstitial(AppodealXNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        if (fullScreenAd != null) {
            fullScreenAd.show(activity);
        } else {
            InterstitialController.getCallback().onAdShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        final String ortbUrl = getAdUnitJson().getString("url");
        // getString throws when "url" is absent. This branch handles a present but empty value: it
        // reports an incorrect ad unit and starts no load.
        if (TextUtils.isEmpty(ortbUrl)) {
            InterstitialController.getCallback().onAdLoadError(adRequest, this, AdErrorType.IncorrectAdunit);
            return;
        }

        String url = ortbUrl;
        boolean isTop = getAdUnitJson().optBoolean("top", false);
        // Only ad units flagged "top" get the request parameters appended; the others use the URL
        // as given.
        if (isTop) {
            url = TrackerUtils.appendRequestParams(activity, adRequest.getRequestParams(), ortbUrl);
        }
        final List<JSONObject> filters = getAdNetwork().getAdapters(getAdUnitJson());
        fullScreenAd = new InterstitialAd();
        fullScreenAd.loadAd(activity, url, filters, RequestSettings.getInstance().getTimeout(), new AppodealXAdListener(adRequest, this));
    }

    @Override
    protected void destroy(Context context) {
        if (fullScreenAd != null) {
            fullScreenAd.destroy();
            // Clearing the field makes a later show report a failure instead of using a destroyed
            // ad.
            fullScreenAd = null;
        }
    }

    @Override
    public void cancel(int requestId) {
        super.cancel(requestId);
        if (fullScreenAd != null) {
            fullScreenAd.cancel();
        }
    }
}
