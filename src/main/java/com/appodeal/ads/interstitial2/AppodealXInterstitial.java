/*
 * Loads and shows an AppodealX full-screen ad for one request. load reads the zone URL from the
 * adapter config and, for top placements, rewrites it. It then collects the network's ad units and
 * starts an InterstitialAd whose listener reports results back for this request. show, cancelAd
 * and destroy all act on the single fullScreenAd field, so load must run first; until then show
 * reports a show failure and the other two do nothing.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodeal.ads.segments.SegmentManager;
import com.appodealx.sdk.FullScreenAd;
import com.appodealx.sdk.InterstitialAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppodealXInterstitial extends AdAdapter<AppodealXNetwork> {

    /**
     * Set by each load and cleared by destroy; show and cancelAd read it.
     */
    FullScreenAd fullScreenAd;

    public AppodealXInterstitial(AppodealXNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        // getString throws JSONException when the "url" key is missing, and load passes it on; a
        // present but empty value is reported below instead.
        String zoneId = getConfig().getString("url");
        if (TextUtils.isEmpty(zoneId)) {
            AdCallbackManager.getEventHandler().onLoadError(adRequest, this, AdErrorType.IncorrectAdunit);
            return;
        }

        boolean isTop = getConfig().optBoolean("top", false);
        if (isTop) {
            // Only when the config has top=true (default false) is the zone URL rebuilt from the
            // activity and request info; otherwise it is used as given.
            zoneId = TrackerUtils.buildTopUrl(activity, adRequest.getRequestInfo(), zoneId);
        }
        List<JSONObject> extra = getNetwork().getAdUnits(getConfig());

        this.fullScreenAd = new InterstitialAd();
        // The listener is bound to this request and adapter, so every SDK callback for this ad is
        // reported against them.
        this.fullScreenAd.loadAd(activity, zoneId, extra, SegmentManager.getInstance().getSegmentId(), new AppodealXInterstitialListener(adRequest, this));
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        if (fullScreenAd != null) {
            fullScreenAd.show(activity);
        } else {
            // With no ad loaded there is nothing to show, so the failure is reported at once with
            // the flag true.
            AdCallbackManager.getEventHandler().onShowFailed(true);
        }
    }

    @Override
    public void cancelAd(int requestId) {
        // Base bookkeeping runs first; the SDK cancel is skipped when no ad was created.
        super.cancelAd(requestId);
        if (fullScreenAd != null) {
            fullScreenAd.cancel();
        }
    }

    @Override
    protected void destroy(Context context) {
        if (this.fullScreenAd != null) {
            this.fullScreenAd.destroy();
            // Clearing the field makes a later show report a failure instead of calling the
            // destroyed ad.
            this.fullScreenAd = null;
        }
    }
}
