/*
 * Loads an MRAID banner whose content comes from a url. load checks the params size against the
 * controller's maximums and starts an MraidUrlRequest, which calls onRequestLoaded with the
 * fetched content. loadCreative checks the content, wraps it with the width and height in a
 * UrlAdResponse kept as settings, and builds and loads an MRAIDView. onShown and onClosed send the
 * show and finish tracker urls read from the settings that loadCreative stored.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidUrlNetwork;
import com.appodeal.ads.networks.requests.MraidUrlRequest;
import com.appodeal.ads.utils.TrackerConfig;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidSettingsBannerAd
        extends BaseAd<MraidUrlNetwork>
        implements MraidUrlRequest.MraidUrlListener {

    private MRAIDView mraidView;
    /**
     * Parsed response set in loadCreative. It holds the content and the tracker url lists that
     * onShown and onClosed read.
     */
    private MraidUrlNetwork.UrlAdResponse settings;
    private int width;
    String baseUrl;

    public MraidSettingsBannerAd(MraidUrlNetwork network) {
        super(network);
    }

    MraidUrlRequest<BannerRequest> createRequest(BannerRequest request, String url) {
        return new MraidUrlRequest<>(this, request, url);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int timeout) throws JSONException {
        baseUrl = getParams().optString("base_url", null);
        String url = getParams().getString("url");
        // Width and height default to 320 and 50, and the same values later go into UrlAdResponse
        // and the view.
        width = getParams().optInt("width", 320);
        height = getParams().optInt("height", 50);
        if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
            BannerController.getController().onFailed(request, this, AdErrorType.IncorrectAdunit);
            return;
        }
        createRequest(request, url).start();
    }

    @Override
    protected void onDestroy(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    /**
     * Typed form that the AdRequest callback casts into. It reports the banner as loaded to the
     * controller.
     */
    public void onRequestSuccess(BannerRequest request) {
        BannerController.getController().onLoaded(request, this);
    }

    @Override
    public void onRequestSuccess(AdRequest adRequest) {
        onRequestSuccess((BannerRequest) adRequest);
    }

    @Override
    public void onRequestLoaded(AdRequest adRequest, String content) {
        // The fetched content arrives here as a plain AdRequest and is cast to BannerRequest
        // before the creative is built.
        loadCreative((BannerRequest) adRequest, content);
    }

    @Override
    public void onShown(int mode) {
        super.onShown(mode);
        // Each show url is sent with the default tracker config, and a null list sends nothing.
        if (settings.getShowUrls() != null) {
            for (String impressionUrl : settings.getShowUrls()) {
                TrackerUtils.sendTracker(impressionUrl, TrackerConfig.DEFAULT);
            }
        }
    }

    public void loadCreative(final BannerRequest request, String content) {
        try {
            // Content that fails isValid fails the load and builds no view; valid content is
            // reported loaded once its view has loaded.
            if (!getNetwork().isValid(content)) {
                BannerController.getController().onFailed(request, this, AdErrorType.IncorrectCreative);
                return;
            }

            // The response object is built from the fetched content plus the size read in load,
            // and the view content comes from it rather than from the raw string.
            settings = new MraidUrlNetwork.UrlAdResponse(content, width, height);
            setContent(settings.getContent());

            mraidView = createMraidView(
                    Appodeal.currentActivity, request, null, 0, width, height, true, baseUrl);
            mraidView.load();
        } catch (Exception e) {
            // Exceptions while building the response or view are reported and turned into an
            // InternalError failure.
            Appodeal.reportError(e);
            BannerController.getController().onFailed(request, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onClosed() {
        super.onClosed();
        if (settings.getFinishUrls() != null) {
            for (String closeUrl : settings.getFinishUrls()) {
                // Null entries in the finish list are skipped.
                if (closeUrl != null) {
                    TrackerUtils.sendTracker(closeUrl, TrackerConfig.DEFAULT);
                }
            }
        }
    }

    @Override
    public ViewGroup getView() {
        return mraidView;
    }
}
