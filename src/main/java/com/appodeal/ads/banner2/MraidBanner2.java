/*
 * Loads an MRAID MREC whose creative comes from a URL. load reads url and the optional base_url
 * and runs a MraidUrlRequest, which calls back onLoadUrl with the fetched creative or calls
 * onLoaded. loadUrl reports no fill for a creative the network marks as empty. Otherwise it wraps
 * the creative as a 300x250 UrlAdResponse and creates and loads an MRAIDView in the current
 * activity. The stored adData supplies impression and click tracker URLs, which are fired on the
 * tracker executor when the ad is shown or clicked.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdObject;
import com.appodeal.ads.MrecEvents;
import com.appodeal.ads.MrecAdUnit;
import com.appodeal.ads.MrecAdObject;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.utils.TrackerConfig;
import com.appodeal.ads.networks.MraidUrlNetwork;
import com.appodeal.ads.networks.requests.MraidUrlRequest;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBanner2 extends MrecAdUnit<MraidUrlNetwork> implements MraidUrlRequest.MraidUrlListener {
    private MRAIDView mraidView;
    private MraidUrlNetwork.UrlAdResponse adData;
    /**
     * Null when base_url is absent; it is passed to the MRAID view.
     */
    String baseUrl;

    public MraidBanner2(MraidUrlNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return mraidView;
    }

    @Override
    public void load(final Activity activity, MrecAdObject adObject, int requestType) throws JSONException {
        // optString with a null fallback keeps baseUrl null instead of empty when the key is
        // missing.
        baseUrl = getParams().optString("base_url", null);
        // A missing url key throws JSONException before any request starts.
        createRequest(adObject, getParams().getString("url")).execute();
    }

    MraidUrlRequest<MrecAdObject> createRequest(MrecAdObject adObject, String url) {
        return new MraidUrlRequest<>(this, adObject, url);
    }

    @Override
    protected void destroy(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void onLoaded(AdObject request) {
        notifyLoaded((MrecAdObject) request);
    }

    @Override
    public void onLoadUrl(AdObject request, String url) {
        loadUrl((MrecAdObject) request, url);
    }

    /**
     * Reached through onLoaded and reports the ad object as no fill.
     */
    public void notifyLoaded(MrecAdObject adObject) {
        MrecEvents.getInstance().onNoFill(adObject, this);
    }

    public void loadUrl(final MrecAdObject adObject, String creative) {
        try {
            // The creative is checked for no fill before any view is created.
            if (getNetwork().isNoFill(creative)) {
                MrecEvents.getInstance().onNoFill(adObject, this);
                return;
            }
            // The creative is wrapped at a fixed size of 300 by 250.
            adData = new MraidUrlNetwork.UrlAdResponse(creative, 300, 250);
            setCreative(adData.getCreative());
            mraidView = createMraidView(Appodeal.currentActivity, adObject, null, 0, 300, 250, true, baseUrl);
            mraidView.load();

        } catch (Exception exception) {
            // Any failure while building or loading the view is logged and reported as
            // InternalError.
            Appodeal.logException(exception);
            MrecEvents.getInstance().onLoadFailed(adObject, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onShown(int adHeight) {
        super.onShown(adHeight);
        // Relies on adData, which is assigned in loadUrl once a creative is accepted.
        if (adData.getImpressionUrls() != null) {
            for (String impressionCallback : adData.getImpressionUrls()) {
                TrackerUtils.sendTrackingRequest(impressionCallback, TrackerConfig.executor);
            }
        }
    }

    @Override
    public void onClicked() {
        super.onClicked();
        if (adData.getClickUrls() != null) {
            for (String clickCallback : adData.getClickUrls()) {
                // Null entries in the click list are skipped.
                if (clickCallback != null) {
                    TrackerUtils.sendTrackingRequest(clickCallback, TrackerConfig.executor);
                }
            }
        }
    }
}
