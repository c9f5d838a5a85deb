/*
 * Loads an MRAID banner from a url through MraidUrlLoader. load reads size, base url and speed
 * limit. It fails early on an oversized banner, or on a device with no connection when the limit
 * is -1, and otherwise starts the loader. onLoaded stores the fetched data as content and builds
 * and loads an MRAIDView. getView shows the view before returning it.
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
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidNetwork;
import com.appodeal.ads.networks.requests.MraidUrlLoader;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidUrlBannerAd extends BaseAd<MraidNetwork>
        implements MraidUrlLoader.MraidUrlLoadListener<BannerRequest> {

    String baseUrl;
    private MRAIDView mraidView;
    private int width;

    public MraidUrlBannerAd(MraidNetwork network) {
        super(network);
    }

    /**
     * Builds the loader and passes it the activity and the speed limit.
     */
    MraidUrlLoader<BannerRequest> createRequest(Activity activity, BannerRequest request, String url, int speedLimit) {
        return new MraidUrlLoader<>(activity, this, request, url, speedLimit);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int timeout) throws JSONException {
        String url = getParams().getString("url");
        baseUrl = getParams().optString("base_url", null);
        width = getParams().optInt("width", 320);
        height = getParams().optInt("height", 50);
        if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
            BannerController.getController().onFailed(request, this, AdErrorType.IncorrectAdunit);
            return;
        }
        // The speed limit defaults to 100. With -1 the load is cancelled when TrackerUtils reports
        // no connection; any other value goes to the loader as is.
        int speedLimit = getParams().optInt("speed_limit", 100);
        if (speedLimit == -1 && !TrackerUtils.getInfo(activity).connected) {
            BannerController.getController().onFailed(request, this, AdErrorType.Canceled);
            return;
        }
        createRequest(activity, request, url, speedLimit).start();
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
    public void onLoaded(BannerRequest request, String data) {
        try {
            // Content is stored before the size check, so it is set even when the load then fails.
            setContent(data);
            if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
                BannerController.getController().onFailed(request, this, AdErrorType.IncorrectAdunit);
                return;
            }

            mraidView = createMraidView(Appodeal.currentActivity, request, null, 0, width, height, false, baseUrl);
            mraidView.load();
        } catch (Exception e) {
            // Exceptions while building or loading the view are reported and turned into an
            // InternalError failure.
            Appodeal.reportError(e);
            BannerController.getController().onFailed(request, this, AdErrorType.InternalError);
        }
    }

    @Override
    public ViewGroup getView() {
        // With no view built yet, nothing is shown and null is returned.
        if (mraidView != null) {
            mraidView.show();
        }
        return mraidView;
    }
}
