/*
 * Loads an MRAID banner in two stages through MraidInterstitialRequest. load clears old content
 * and view, then starts a request for the url param with this ad as listener. onLoaded checks the
 * returned size, stores the response html and urls, and builds and loads an MRAIDView from the
 * response content. onRequestSuccess reports the load to the banner controller. After show and
 * after close, the ad starts listener-less requests carrying the stored html, to the response url
 * and to mraidUrl.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.networks.MraidCreativeNetwork;
import com.appodeal.ads.networks.requests.AdResponse;
import com.appodeal.ads.networks.requests.MraidInterstitialRequest;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidCreativeBannerAd extends BaseAd<MraidCreativeNetwork>
        implements MraidInterstitialRequest.MraidInterstitialListener<BannerRequest> {

    /**
     * Kept from load so that onShown and onClosed can send their follow-up requests for the same
     * banner request.
     */
    BannerRequest request;
    String content;
    String url;
    String mraidUrl;
    String baseUrl;
    private MRAIDView mraidView;

    public MraidCreativeBannerAd(MraidCreativeNetwork network) {
        super(network);
    }

    /**
     * Builds every loader used by this ad. The flag is true for the creative fetch in load and
     * false for the show and close requests.
     */
    MraidInterstitialRequest<BannerRequest> createLoader(MraidInterstitialRequest.MraidInterstitialListener<BannerRequest> listener, BannerRequest request, String content, String url, boolean mraid) {
        return new MraidInterstitialRequest<>(listener, request, content, url, mraid);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int timeout) throws JSONException {
        String url = getParams().getString("url");
        this.request = request;
        baseUrl = getParams().optString("base_url", null);
        // Clearing the previous content and view keeps a reused instance from showing its last
        // creative; the previous view is destroyed first.
        setContent(null);
        if (mraidView != null) {
            mraidView.destroy();
        }
        mraidView = null;
        createLoader(this, request, url, null, true).start();
    }

    @Override
    protected void onDestroy(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void onRequestSuccess(BannerRequest request) {
        BannerController.getController().onLoaded(request, this);
    }

    @Override
    public void onLoaded(BannerRequest request, AdResponse response) {
        try {
            this.content = response.html;
            url = response.url;
            mraidUrl = response.mraidUrl;
            // A response wider or taller than the controller's maximum fails as IncorrectCreative.
            // By then the html and urls are already stored.
            if (response.width > BannerController.getMaxWidth() || response.height > BannerController.getMaxHeight()) {
                BannerController.getController().onFailed(request, this, AdErrorType.IncorrectCreative);
                return;
            }

            // Without response content no view is built and the load fails as IncorrectCreative.
            if (response.content != null) {
                setContent(response.content);
                height = response.height;
                mraidView = createMraidView(
                        Appodeal.currentActivity, request, null, 0,
                        response.width, response.height, true, baseUrl);
                mraidView.load();
            } else {
                BannerController.getController().onFailed(request, this, AdErrorType.IncorrectCreative);
            }
        } catch (Exception e) {
            Appodeal.reportError(e);
            BannerController.getController().onFailed(request, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onShown(int mode) {
        super.onShown(mode);
        // Sends the stored html to the response url with a null listener, so no result comes back
        // to this ad.
        createLoader(null, request, url, content, false).start();
    }

    @Override
    public void onClosed() {
        super.onClosed();
        createLoader(null, request, mraidUrl, content, false).start();
    }

    @Override
    public ViewGroup getView() {
        return mraidView;
    }
}
