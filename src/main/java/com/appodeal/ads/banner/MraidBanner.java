/*
 * Loads an MRAID banner in two steps. load reads the url and an optional base url, then runs an
 * MraidRequest with this object as its callback. On success the callback stores the returned ad
 * data and size, rejects sizes larger than the controller allows, and builds and loads an
 * MRAIDView with the base url. On failure the controller is told that the load failed. getView
 * returns the view until onDestroy releases it.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.networks.MraidNetwork;
import com.appodeal.ads.networks.mraid.MraidRequest;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBanner extends BaseAd<MraidNetwork> implements MraidRequest.Callback<BannerRequest> {

    private MRAIDView mraidView;
    /**
     * Holds the value from load until the success callback, and is null when base_url is absent.
     */
    String baseUrl;

    public MraidBanner(MraidNetwork network) {
        super(network);
    }

    MraidRequest<BannerRequest> createAdRequest(BannerRequest request, String url) {
        return new MraidRequest<>(this, request, url);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
        // The null default leaves baseUrl null, not empty, when base_url is missing.
        baseUrl = getParams().optString("base_url", null);
        String url = getParams().getString("url");

        createAdRequest(request, url).load();
    }

    @Override
    protected void onDestroy(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return mraidView;
    }

    @Override
    public void onRequestFailed(BannerRequest request) {
        BannerController.getInstance().onFailedToLoad(request, this);
    }

    @Override
    public void onRequestSuccess(BannerRequest request, Pair<String, Pair<Integer, Integer>> params) {
        try {
            setAdData(params.first);

            int width = params.second.first;
            // The height field is set before the size check, so it is set even when the ad is
            // rejected.
            height = params.second.second;
            // Either dimension over its limit rejects the ad: for example a width of 728 fails
            // when the maximum width is 320.
            if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
                BannerController.getInstance().onError(request, MraidBanner.this, AdErrorType.IncorrectAdunit);
                return;
            }
            mraidView = createView(Appodeal.context, request, null, 0L, width, height, true, baseUrl);
            mraidView.load();
        } catch (Exception e) {
            Appodeal.reportError(e);
            BannerController.getInstance().onError(request, MraidBanner.this, AdErrorType.InternalError);
        }
    }
}
