/*
 * Loads an MRAID banner either from html in the ad params or from markup fetched by an
 * XmlNetworkLoader. load reads package, expiry, preload and tag settings and optionally prepares a
 * frequency tracker. It checks the mraid url and size, then builds the MRAIDView at once in xml
 * mode or starts the loader otherwise. The loader's onLoaded takes size and content from VastData
 * and builds the view. getView records a show with the tracker, passes segment and placement ids
 * to the view and shows it.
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
import com.appodeal.ads.networks.MraidHtmlNetwork;
import com.appodeal.ads.networks.requests.XmlNetworkLoader;
import com.appodeal.ads.placement.PlacementInfo;
import com.appodeal.ads.utils.VastData;
import com.appodeal.ads.utils.frequency.PreloadTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidHtmlBannerAd extends BaseAd<MraidHtmlNetwork>
        implements XmlNetworkLoader.XmlNetworkLoadListener<BannerRequest> {

    private MRAIDView mraidView;
    /**
     * Tracker from the freq params. It is null when there is no freq object or when prepare fails,
     * and then getView records no show.
     */
    private PreloadTask tracker;
    /**
     * These settings are read in load and reused by onLoaded, so a view built from fetched markup
     * keeps the same package, expiry, preload, base url and tag values.
     */
    private String packageName;
    private long expiry;
    private boolean preload;
    private String baseUrl;
    private boolean tagEnabled;
    private int width;

    public MraidHtmlBannerAd(MraidHtmlNetwork network) {
        super(network);
    }

    XmlNetworkLoader<BannerRequest> createRequest(BannerRequest request, String url) {
        return new XmlNetworkLoader<>(this, request, url);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int timeout) throws JSONException {
        JSONObject freq = getParams().optJSONObject("freq");

        packageName = getParams().optString("package");
        expiry = getParams().optLong("expiry");
        preload = getParams().optBoolean("preload", true);
        baseUrl = getParams().optString("base_url", null);
        tagEnabled = getParams().optBoolean("tag");
        boolean useLayout = getParams().optBoolean("use_layout", true);

        if (freq != null) {
            tracker = createTracker(activity, freq, packageName);
            // A tracker that fails to prepare cancels the load. The request gets the current
            // content first, and the failure is Canceled.
            if (!tracker.prepare(activity)) {
                tracker = null;
                request.setContent(getContent());
                BannerController.getController().onFailed(request, this, AdErrorType.Canceled);
                return;
            }
        } else {
            tracker = null;
        }

        setContent(getParams().optString("html"));

        String mraidUrl = getParams().optString("mraid_url");
        // With the top flag, the mraid url goes through macro replacement with the request's ad
        // unit id before it is used.
        if (getParams().optBoolean("top", false)) {
            mraidUrl = TrackerUtils.replaceMacros(activity, request.getAdUnitId(), mraidUrl);
        }
        // Outside xml mode, a null, empty or single-space url fails the load before the size is
        // parsed.
        if (!isXmlMode() && (mraidUrl == null || mraidUrl.isEmpty() || mraidUrl.equals(" "))) {
            BannerController.getController().onFailed(request, this, AdErrorType.IncorrectAdunit);
            return;
        }

        // Width and height are required strings, so a missing or non-numeric value throws out of
        // load.
        width = Integer.parseInt(getParams().getString("width"));
        height = Integer.parseInt(getParams().getString("height"));
        if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
            // Scale down to a 50px tall banner keeping the aspect ratio
            width = 50 * width / height;
            height = 50;
            if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
                BannerController.getController().onFailed(request, this, AdErrorType.IncorrectAdunit);
                return;
            }
        }

        if (!isXmlMode()) {
            createRequest(request, mraidUrl).start();
        } else {
            mraidView = createMraidView(activity, request, packageName, expiry, width, height, preload, tracker,
                    baseUrl, tagEnabled, useLayout);
            mraidView.load();
        }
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
    public void onLoaded(BannerRequest request, VastData vastData, String url) {
        try {
            createTrackerOnVast(vastData);
            setContent(vastData.getContent());
            // Only positive VastData sizes replace the ones from load, so markup without a size
            // keeps the size worked out from the params.
            if (vastData.getWidth() > 0) {
                width = vastData.getWidth();
            }
            if (vastData.getHeight() > 0) {
                height = vastData.getHeight();
            }

            mraidView = createMraidView(Appodeal.currentActivity, request, packageName, expiry, width, height,
                    preload, tracker, baseUrl, tagEnabled, vastData.getUseLayout());
            mraidView.load();
        } catch (Exception e) {
            Appodeal.reportError(e);
            BannerController.getController().onFailed(request, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        if (mraidView != null) {
            mraidView.trackAppodealXFinish();
        }
    }

    @Override
    public ViewGroup getView() {
        if (tracker != null) {
            tracker.onShow(Appodeal.applicationContext);
        }
        // Both ids default to empty strings. The segment id comes from the current request only
        // when the session queue is non-empty, and the placement id only when placement info
        // exists.
        String segmentId = "";
        if (!BannerController.getSession().getQueue().isEmpty()) {
            BannerRequest bannerRequest = (BannerRequest) BannerController.getSession().getCurrentRequest();
            if (bannerRequest != null) {
                segmentId = String.valueOf(bannerRequest.getId());
            }
        }
        String placementId = "";
        PlacementInfo placementInfo = BannerController.getSession().getPlacementInfo();
        if (placementInfo != null) {
            placementId = String.valueOf(placementInfo.getId());
        }
        if (mraidView != null) {
            mraidView.setSegmentAndPlacement(segmentId, placementId);
            mraidView.show();
        }
        return mraidView;
    }

    @Override
    public int getWidthPx() {
        return Math.round(width * TrackerUtils.getDensity(Appodeal.applicationContext));
    }
}
