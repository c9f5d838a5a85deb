/*
 * Fetches MRAID markup from a configured URL, builds an MRAID interstitial from it, and shows it
 * inside an InterstitialActivity. load clears any earlier markup and interstitial, keeps the
 * request, and starts a MraidInterstitialRequest with click redirection on and this object as
 * listener. handleResponse stores the response's token and its impression and click URLs, and
 * creates the interstitial when markup is present. show(Activity) only calls
 * TrackerUtils.launchInterstitialActivity, and show(InterstitialActivity) then binds the
 * interstitial to that activity and reports the impression. onShown and onClicked each start a new
 * listener-less request to the stored URL, carrying the token.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.networks.MraidHtmlNetwork;
import com.appodeal.ads.networks.requests.AdResponse;
import com.appodeal.ads.networks.requests.MraidInterstitialRequest;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidHtmlInterstitialAd extends
        InterstitialNetworkAd<MraidHtmlNetwork> implements
        MraidInterstitialRequest.MraidInterstitialListener<AdRequest2> {

    private InterstitialActivity activity;
    private MRAIDInterstitial mraidInterstitial;
    /**
     * Kept from load so the impression and click requests reuse the original ad request.
     */
    private AdRequest2 request;
    /**
     * Taken from each response and sent with the impression and click requests.
     */
    String token;
    String impressionUrl;
    String clickUrl;
    String baseUrl;

    public MraidHtmlInterstitialAd(MraidHtmlNetwork network) {
        super(network);
    }

    MraidInterstitialRequest<AdRequest2> createRequest(
            MraidInterstitialRequest.MraidInterstitialListener<AdRequest2> listener,
            AdRequest2 adRequest,
            String url,
            String token,
            boolean isClickRedirectionEnabled) {
        return new MraidInterstitialRequest<>(listener, adRequest, url, token, isClickRedirectionEnabled);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        TrackerUtils.launchInterstitialActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        String url = getJsonData().getString("url");
        request = adRequest;
        baseUrl = getJsonData().optString("base_url", null);
        // Clearing markup and the interstitial first means nothing from an earlier load survives
        // into this one if the new response fails.
        setMarkup(null);
        this.mraidInterstitial = null;

        MraidInterstitialRequest<AdRequest2> networkRequest = createRequest(
                this, adRequest, url, null, true);
        networkRequest.start();
    }

    @Override
    protected void releaseResources(Context context) {
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
            mraidInterstitial = null;
        }
        if (activity != null) {
            // Dropping the reference makes getActivity return null after release.
            activity = null;
        }
    }

    @Override
    public void show(InterstitialActivity interstitialActivity, AdRequest2 adRequest) {
        activity = interstitialActivity;
        // The activity receives the interstitial before setup and show; mraidInterstitial is
        // dereferenced here, so a successful handleResponse must come first.
        activity.setMraidInterstitial(mraidInterstitial);
        ActivityHelper.setupActivity(interstitialActivity);
        mraidInterstitial.show(interstitialActivity);
        // The impression is reported right after show is called, not from an MRAID callback.
        InterstitialController.getInstance().onAdShown(adRequest, this);
    }

    @Override
    public void notifyLoadFailed(AdRequest2 adRequest) {
        InterstitialController.getInstance().onAdFailedToLoad(adRequest, this);
    }

    @Override
    public void handleResponse(AdRequest2 adRequest, AdResponse response) {
        try {
            token = response.token;
            impressionUrl = response.impressionUrl;
            clickUrl = response.clickUrl;

            // A null markup is reported as IncorrectCreative, while the token and tracking URLs
            // stay stored.
            if (response.markup != null) {
                setMarkup(response.markup);
                // The interstitial uses the application context, the size from the response, and
                // the optional base URL from the config.
                mraidInterstitial = createMraidInterstitial(
                        Appodeal.appContext, adRequest, null, 0, response.width, response.height, true, baseUrl);
            } else {
                InterstitialController.getInstance().onAdLoadError(
                        adRequest, this, AdErrorType.IncorrectCreative);
            }

        } catch (Exception e) {
            // Any exception while building is logged and reported as InternalError.
            Appodeal.logException(e);
            InterstitialController.getInstance().onAdLoadError(
                    adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onShown(int requestId) {
        super.onShown(requestId);
        MraidInterstitialRequest<AdRequest2> mraidInterstitialRequest =
                createRequest(null, request,
                        impressionUrl, token, false);
        mraidInterstitialRequest.start();
    }

    @Override
    public void onClicked() {
        super.onClicked();
        MraidInterstitialRequest<AdRequest2> mraidInterstitialRequest =
                createRequest(null, request, clickUrl, token, false);
        mraidInterstitialRequest.start();
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }
}
