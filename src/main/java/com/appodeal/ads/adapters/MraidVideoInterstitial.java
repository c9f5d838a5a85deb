/*
 * Builds an MRAID video-addendum interstitial during load, directly from the html, size and
 * base_url params, and displays it in VideoActivity. show only opens that activity.
 * showInVideoActivity then attaches the built interstitial, shows it and reports it shown. destroy
 * releases both references.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.VideoActivity;
import com.appodeal.ads.networks.MraidNetwork;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDVideoAddendumInterstitial;

public class MraidVideoInterstitial extends AdAdapter<MraidNetwork> {

    private MRAIDVideoAddendumInterstitial interstitial;

    private VideoActivity videoActivity;
    /**
     * This field is package-visible, unlike the other fields, and is null when base_url is absent.
     */
    String baseUrl;


    public MraidVideoInterstitial(MraidNetwork network) {
        super(network);
    }

    /**
     * A new MraidVideoListener tied to the request serves as both the ad and native-feature
     * listener. The ad is built from the current content, is not skippable and gets a null
     * native-feature set.
     */
    MRAIDVideoAddendumInterstitial buildInterstitial(Activity activity, AdRequest3 adRequest, int width, int height, String baseUrl) {
        MraidVideoListener listener = new MraidVideoListener(adRequest, this);
        return new MRAIDVideoAddendumInterstitial.Builder()
                .setContext(activity)
                .setBaseUrl(baseUrl)
                .setData(getContent())
                .setSupportedNativeFeatures(null)
                .setWidth(width)
                .setHeight(height)
                .setListener(listener)
                .setNativeFeatureListener(listener)
                .setSkippable(false).build();
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        TrackerUtils.openVideoActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int id) throws JSONException {
        // html, width and height are required. getString throws JSONException when one is missing,
        // and parseInt throws NumberFormatException on a non-numeric size; in either case no
        // interstitial is built.
        final String html = getParams().getString("html");
        setContent(html);

        baseUrl = getParams().optString("base_url", null);
        interstitial = buildInterstitial(activity, adRequest, Integer.parseInt(getParams().getString("width")),
                Integer.parseInt(getParams().getString("height")), baseUrl);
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
        ActivityHelper.prepare(videoActivity);
        // Without a built interstitial, the activity is still prepared but nothing is shown or
        // reported.
        if (interstitial != null) {
            videoActivity.attachAd(interstitial);
            interstitial.show(videoActivity);
            AdController.getVideoController().onShown(adRequest, this);
        }
    }

    @Override
    public VideoActivity getVideoActivity() {
        return videoActivity;
    }
}
