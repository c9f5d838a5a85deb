/*
 * Loads an MRAID banner either from HTML in its params or from a URL whose XML response supplies
 * HTML and size, and renders it in an MRAIDView. load reads params, applies an optional frequency
 * cap, validates the URL, parses the size, then either builds the view at once or starts an
 * XmlNetworkLoader that calls back onLoaded or onFail. Fields set in load are reused when onLoaded
 * builds the view later. getView counts the show against the cap, passes the current request id
 * and placement name to the view, and shows it.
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
import com.appodeal.ads.placement.PlacementInfo;
import com.appodeal.ads.networks.MraidNetwork3;
import com.appodeal.ads.networks.loader.XmlNetworkLoader;
import com.appodeal.ads.utils.VastData;
import com.appodeal.ads.utils.frequency.PreloadTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidBanner extends BaseAd<MraidNetwork3> implements XmlNetworkLoader.XmlNetworkLoadListener<Request> {

    /**
     * Width and height are held in dp; getWidth and getHeight convert them to pixels.
     */
    private int width;
    private int height;
    private PreloadTask frequencyCap;
    private MRAIDView mraidView;
    private String packageName;
    private long expiry;
    private boolean preload;
    private String baseUrl;
    private boolean tagged;

    public MraidBanner(MraidNetwork3 network) {
        super(network);
    }

    @Override
    public int getHeight() {
        // For example a height of 250 at density 2.0 gives 500 px.
        return Math.round(height * TrackerUtils.getDensity(Appodeal.context));
    }

    @Override
    public int getWidth() {
        return Math.round(width * TrackerUtils.getDensity(Appodeal.context));
    }

    XmlNetworkLoader<Request> createRequest(Request request, String url) {
        return new XmlNetworkLoader<Request>(this, request, url);
    }

    @Override
    public void load(Activity activity, Request request, int requestId) throws JSONException {
        JSONObject freq = getParams().optJSONObject("freq");
        packageName = getParams().optString("package");
        expiry = getParams().optLong("expiry");
        // Missing flags default to preload true, tag false and use_layout true.
        preload = getParams().optBoolean("preload", true);
        baseUrl = getParams().optString("base_url", null);
        tagged = getParams().optBoolean("tag");
        boolean useLayout = getParams().optBoolean("use_layout", true);
        if (freq != null) {
            // The cap is built from the freq object and package; prepare decides whether this ad
            // may load now.
            frequencyCap = createPreloadTask(activity, freq, packageName);
            // frequency limit does not allow another show
            if (!frequencyCap.prepare(activity)) {
                frequencyCap = null;
                // The request receives the banner's current data before the Canceled error is
                // reported.
                request.setAdData(getData());
                AdManager.getCallback().onError(request, this, AdErrorType.Canceled);
                return;
            }
        } else {
            frequencyCap = null;
        }
        // optString gives an empty string when html is missing.
        setData(getParams().optString("html"));
        String url = getParams().optString("mraid_url");
        if (getParams().optBoolean("top", false)) {
            // With top set, the URL is rebuilt with the request's tracking info.
            url = TrackerUtils.buildUrl(activity, request.getTrackingInfo(), url);
        }
        // Without direct view rendering, a null, empty or single-space URL fails as
        // IncorrectAdunit.
        if (!useMraidView() && (url == null || url.isEmpty() || url.equals(" "))) {
            AdManager.getCallback().onError(request, this, AdErrorType.IncorrectAdunit);
            return;
        }
        // Size is parsed only after the checks pass; a non-numeric value throws
        // NumberFormatException.
        width = Integer.parseInt(getParams().getString("width"));
        height = Integer.parseInt(getParams().getString("height"));
        if (useMraidView()) {
            mraidView = createMraidView(activity, request, packageName, expiry, width, height, preload, frequencyCap, baseUrl, tagged, useLayout);
            mraidView.load();
        } else {
            // The loader reports back through onLoaded or onFail on this object.
            createRequest(request, url).load();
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
    public void onLoaded(Request request, VastData vastData, String videoUrl) {
        try {
            setVastData(vastData);
            setData(vastData.getHtml());
            // Sizes from the VAST data replace the param sizes only when positive, e.g. a VAST
            // width of 0 keeps the param width.
            if (vastData.getWidth() > 0) {
                width = vastData.getWidth();
            }
            if (vastData.getHeight() > 0) {
                height = vastData.getHeight();
            }
            // The activity passed to load is not kept, so the global activity is used here.
            mraidView = createMraidView(Appodeal.activity, request, packageName, expiry, width, height, preload, frequencyCap, baseUrl, tagged, vastData.isTagged());
            mraidView.load();
        } catch (Exception e) {
            Appodeal.logException(e);
            AdManager.getCallback().onError(request, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (mraidView != null) {
            mraidView.trackAppodealXFinish();
        }
    }

    @Override
    public ViewGroup getView() {
        // A show is recorded against the frequency cap each time the view is requested.
        if (frequencyCap != null) {
            frequencyCap.onShow(Appodeal.context);
        }
        // The request id stays empty when there are no requests or no current request.
        String requestId = "";
        if(!AdManager.getState().getRequests().isEmpty()) {
            Request currentRequest = (Request) AdManager.getState().getCurrentRequest();
            requestId = currentRequest != null ? String.valueOf(currentRequest.getId()) : "";
        }
        PlacementInfo placementInfo = AdManager.getState().getPlacement();
        // The placement name is empty when no placement is set.
        String placement = placementInfo != null ? String.valueOf(placementInfo.getName()) : "";
        if (mraidView != null) {
            mraidView.setSegmentAndPlacement(requestId, placement);
            mraidView.show();
        }
        return mraidView;
    }
}
