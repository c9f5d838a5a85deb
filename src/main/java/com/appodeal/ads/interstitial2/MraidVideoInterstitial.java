/*
 * Shows an MRAID ad with the video addendum inside a separate video activity. load stores the ad
 * unit's HTML as ad data and builds the interstitial from it with the unit's width, height and
 * optional base URL. show only starts the video activity, which is then handed back through
 * showInVideoActivity, where the interstitial is attached, shown and reported as shown. destroy
 * drops the activity reference and destroys the interstitial.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.VideoActivity;
import com.appodeal.ads.networks.MraidNetwork;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDVideoAddendumInterstitial;

public class MraidVideoInterstitial extends AdAdapter<MraidNetwork> {

    String baseUrl;
    private MRAIDVideoAddendumInterstitial interstitial;
    private VideoActivity videoActivity;

    MRAIDVideoAddendumInterstitial createInterstitial(Activity activity, AdRequest3 adRequest, int width, int height, String baseUrl) {
        // One listener serves as both the load listener and the native feature listener, so load,
        // click and close events all report with the same request.
        MraidVideoListener listener = new MraidVideoListener(adRequest, this);

        return new MRAIDVideoAddendumInterstitial.Builder()
                .setContext(activity)
                .setBaseUrl(baseUrl)
                .setData(getAdData())
                .setSupportedNativeFeatures(null)
                .setWidth(width)
                .setHeight(height)
                .setListener(listener)
                .setNativeFeatureListener(listener)
                .setSkippable(true)
                .build();
    }

    public MraidVideoInterstitial(MraidNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        TrackerUtils.startVideoActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        setAdData(getAdUnitData().getString("html"));
        // optString with a null default leaves baseUrl null when the key is absent.
        baseUrl = getAdUnitData().optString("base_url", null);
        // Width and height are stored as strings; a non-numeric value makes parseInt throw
        // NumberFormatException.
        interstitial = createInterstitial(activity,
                adRequest,
                Integer.parseInt(getAdUnitData().getString("width")),
                Integer.parseInt(getAdUnitData().getString("height")),
                baseUrl);
    }

    @Override
    protected void destroy(Context context) {
        if (videoActivity != null) {
            videoActivity = null;
        }
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void showInVideoActivity(VideoActivity activity, AdRequest3 adRequest) {
        videoActivity = activity;
        ActivityHelper.attach(activity);
        // Without an interstitial the activity is still stored and attached, but nothing is shown
        // and no show is reported.
        if (interstitial != null) {
            videoActivity.setMraidInterstitial(interstitial);
            interstitial.show(activity);

            AdCallbackManager.getCallbacks().onAdShown(adRequest, this);
        }
    }

    @Override
    public VideoActivity getVideoActivity() {
        return videoActivity;
    }
}
