/*
 * Loads an MRAID banner whose content is fetched from a URL by MraidUrlLoader, then renders it as
 * a fixed 300x250 MRAIDView. load reads the URL and a speed limit and either cancels or starts the
 * loader, which calls onLoadUrl or onFail. getView shows the view when one was built.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidUrlNetwork;
import com.appodeal.ads.networks.loader.MraidUrlLoader;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidUrlBanner extends BaseAd<MraidUrlNetwork> implements MraidUrlLoader.Listener<Request> {

    String baseUrl;
    private MRAIDView mraidView;

    public MraidUrlBanner(MraidUrlNetwork network) {
        super(network);
    }

    @Override
    public int getHeight() {
        // Height is always 250 dp in pixels, e.g. 750 at density 3.0.
        return Math.round(250 * TrackerUtils.getDensity(Appodeal.context));
    }

    MraidUrlLoader<Request> createMraidRequest(Activity activity, Request request, String url, int speedLimit) {
        return new MraidUrlLoader<Request>(activity, this, request, url, speedLimit);
    }

    @Override
    public void load(Activity activity, Request request, int requestId) throws JSONException {
        baseUrl = getParams().optString("base_url", null);
        String url = getParams().getString("url");
        // A missing speed_limit defaults to 100.
        int speedLimit = getParams().optInt("speed_limit", 100);
        // A speed limit of -1 cancels the load unless the app state reports enabled.
        if (speedLimit == -1 && !TrackerUtils.getAppState(activity).isEnabled) {
            AdManager.getCallback().onError(request, this, AdErrorType.Canceled);
        } else {
            createMraidRequest(activity, request, url, speedLimit).load();
        }
    }

    @Override
    protected void destroy(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void onFail(Request request) {
        AdManager.getCallback().onFail(request, this);
    }

    @Override
    public void onLoadUrl(Request request, String url) {
        try {
            setData(url);
            // The view gets no package, zero expiry and no preload, with the base URL read in
            // load.
            mraidView = createMraidView(Appodeal.activity, request, null, 0L, 300, 250, false, baseUrl);
            mraidView.load();
        } catch (Exception e) {
            // Exceptions are logged and reported as InternalError.
            Appodeal.logException(e);
            AdManager.getCallback().onError(request, this, AdErrorType.InternalError);
        }
    }

    @Override
    public ViewGroup getView() {
        if (mraidView != null) {
            mraidView.show();
        }
        return mraidView;
    }
}
