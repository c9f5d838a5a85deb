/*
 * Loads an interstitial whose body is fetched as a plain string from a configured URL, wrapped in
 * MraidUrlNetwork.UrlAdResponse, and shown through an MRAID interstitial inside an
 * InterstitialActivity. load reads the optional base URL, the required URL and a size that
 * defaults to 320x480, then starts a MraidUrlRequest with this object as listener. handleResponse
 * builds the wrapper, takes the markup from it and creates the interstitial, and the stored
 * wrapper later supplies the impression and click tracker lists. show(Activity) only launches the
 * interstitial activity; show(InterstitialActivity) attaches and shows the interstitial and
 * reports the impression.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidUrlNetwork;
import com.appodeal.ads.networks.requests.MraidUrlRequest;
import com.appodeal.ads.utils.TrackerConfig;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidUrlInterstitialAd extends
        InterstitialNetworkAd<MraidUrlNetwork> implements
        MraidUrlRequest.MraidUrlListener<AdRequest2> {

    /**
     * Set from the config in load, and used both for the response wrapper and for the interstitial
     * size.
     */
    private int width;
    private int height;
    private InterstitialActivity activity;
    private MRAIDInterstitial mraidInterstitial;
    /**
     * Assigned only by a successful handleResponse; onShown and onClicked read their tracker lists
     * from it.
     */
    private MraidUrlNetwork.UrlAdResponse response;
    String baseUrl;

    public MraidUrlInterstitialAd(MraidUrlNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        TrackerUtils.launchInterstitialActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        baseUrl = getJsonData().optString("base_url", null);
        // Cleared before each fetch so a failed response can't leave an earlier interstitial to
        // show.
        mraidInterstitial = null;
        String url = getJsonData().getString("url");
        // Example: a config with no "width" or "height" gives 320x480; one with only width 300
        // gives 300x480.
        width = getJsonData().optInt("width", 320);
        height = getJsonData().optInt("height", 480);

        MraidUrlRequest<AdRequest2> networkRequest = createRequest(adRequest, url);
        networkRequest.start();
    }

    MraidUrlRequest<AdRequest2> createRequest(AdRequest2 adRequest, String url) {
        return new MraidUrlRequest<>(this, adRequest, url);
    }

    @Override
    protected void releaseResources(Context context) {
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
            mraidInterstitial = null;
        }
        if (activity != null) {
            activity = null;
        }
    }


    @Override
    public void show(InterstitialActivity interstitialActivity, AdRequest2 adRequest) {
        activity = interstitialActivity;
        // mraidInterstitial is dereferenced here, so handleResponse must have built it first.
        activity.setMraidInterstitial(mraidInterstitial);
        ActivityHelper.setupActivity(interstitialActivity);
        mraidInterstitial.show(interstitialActivity);
        InterstitialController.getInstance().onAdShown(adRequest, this);
    }

    @Override
    public void notifyLoadFailed(AdRequest2 adRequest) {
        InterstitialController.getInstance().onAdFailedToLoad(adRequest, this);
    }

    @Override
    public void handleResponse(AdRequest2 adRequest, String response) {
        try {
            // An empty response reports failure, and no interstitial is built from it.
            if (getNetwork().isEmptyResponse(response)) {
                // An empty body is reported through onAdFailedToLoad, not onAdLoadError, so it
                // counts as a plain no-fill.
                InterstitialController.getInstance().onAdFailedToLoad(adRequest, this);
                return;
            }
            // The wrapper is given the configured size, since the raw string response carries none
            // that is read here.
            this.response = new MraidUrlNetwork.UrlAdResponse(response, width, height);

            setMarkup(this.response.getMarkup());
            // The interstitial uses the application context, the configured size and the optional
            // base URL.
            mraidInterstitial = createMraidInterstitial(
                    Appodeal.appContext, adRequest, null, 0, width, height, true, baseUrl);
        } catch (Exception e) {
            // Any exception while wrapping or building is logged and reported as InternalError.
            Appodeal.logException(e);
            InterstitialController.getInstance().onAdLoadError(
                    adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onShown(int requestId) {
        super.onShown(requestId);
        // response is set only by a successful handleResponse, so onShown relies on one having
        // run.
        if (response.getImpressionTrackers() != null) {
            for (String url : response.getImpressionTrackers()) {
                TrackerUtils.sendTracker(url, TrackerConfig.DEFAULT);
            }
        }
    }

    @Override
    public void onClicked() {
        super.onClicked();
        if (response.getClickTrackers() != null) {
            for (String url : response.getClickTrackers()) {
                // Click entries are null-checked one by one, while impression entries are not.
                if (url != null) {
                    TrackerUtils.sendTracker(url, TrackerConfig.DEFAULT);
                }
            }
        }
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }
}
