/*
 * Loads an MRAID interstitial from adapter params and shows it inside VideoActivity. load reads
 * settings into fields and may cancel through a frequency PreloadTask. It then either builds the
 * MRAIDInterstitial from inline html or starts an XmlNetworkLoader for mraid_url, whose onResponse
 * builds it later from the returned VastData. show only opens VideoActivity; showInVideoActivity
 * then attaches and displays the built interstitial. The fields set in load are reused by the
 * delayed build, so load must run first.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.VideoActivity;
import com.appodeal.ads.networks.MraidNetwork3;
import com.appodeal.ads.networks.loader.XmlNetworkLoader;
import com.appodeal.ads.utils.VastData;
import com.appodeal.ads.utils.frequency.PreloadTask;
import com.appodeal.ads.placements.PlacementInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidInterstitial extends AdAdapter<MraidNetwork3> implements XmlNetworkLoader.XmlNetworkLoadListener<AdRequest3> {

    /**
     * This is null until load or onResponse builds it, and again after destroy. While it is null,
     * showInVideoActivity shows nothing.
     */
    private MRAIDInterstitial interstitial;

    private VideoActivity videoActivity;
    private int width;
    private int height;
    private int closeTime;
    private long expiry;
    private String packageName;
    private boolean preload;
    private String baseUrl;

    /**
     * Frequency-cap task built from the freq object. It is null when there is no freq object or
     * when the cap forbids showing.
     */
    private PreloadTask preloadTask;

    public MraidInterstitial(MraidNetwork3 network) {
        super(network);
    }

    /**
     * The loader gets this adapter as its listener, so its results arrive in onResponse or
     * onLoadFailed.
     */
    XmlNetworkLoader<AdRequest3> createLoader(AdRequest3 adRequest, String url) {
        return new XmlNetworkLoader<>(this, adRequest, url);
    }

    /**
     * The ad is built from the current content, so setContent must run first. One
     * MraidInterstitialListener, given the package name, expiry and preload task, serves as both
     * the ad and native-feature listener.
     */
    MRAIDInterstitial buildInterstitial(Activity activity, AdRequest3 adRequest, String packageName, long expiry,
                                        int width, int height, boolean preload, int closeTime, PreloadTask preloadTask,
                                        String baseUrl, boolean useLayout) {
        MraidInterstitialListener listener = new MraidInterstitialListener(adRequest, this, packageName, expiry, preloadTask);
        return new MRAIDInterstitial.builder(activity, getContent(), width, height)
                .setBaseUrl(baseUrl)
                .setListener(listener)
                .setNativeFeatureListener(listener)
                .setPreload(preload)
                .setCloseTime(closeTime)
                .setIsTag(false)
                .setUseLayout(useLayout)
                .build();
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // Impressions are tracked against the frequency cap only when a freq object was
        // configured.
        if (preloadTask != null) {
            preloadTask.trackImpression(activity);
        }
        TrackerUtils.openVideoActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int id) throws JSONException {
        JSONObject freq = getParams().optJSONObject("freq");
        packageName = getParams().optString("package");
        expiry = getParams().optLong("expiry");
        preload = getParams().optBoolean("preload", true);
        baseUrl = getParams().optString("base_url", null);
        boolean useLayout = getParams().optBoolean("use_layout", true);

        if (freq != null) {
            preloadTask = createPreloadTask(activity, freq, packageName);
            // When the cap forbids another showing, the request marks this adapter skipped and the
            // load is cancelled before any content is read.
            if (!preloadTask.canShow(activity)) {
                preloadTask = null;
                adRequest.markSkipped(getId());
                AdController.getVideoController().onLoadFailed(adRequest, this, AdErrorType.Canceled);
                return;
            }
        } else {
            preloadTask = null;
        }

        final String html = getParams().optString("html");
        setContent(html);

        String url = getParams().optString("mraid_url");
        // When top is set, the url is rebuilt from the request's top data before use.
        if (getParams().optBoolean("top", false)) {
            url = TrackerUtils.buildTopUrl(activity, adRequest.getTopData(), url);
        }
        // Loading proceeds when inline html exists, or when the url is non-empty and not a single
        // space; otherwise the ad unit is rejected as IncorrectAdunit. width and height are
        // required, and parseInt throws on non-numeric values. close_time defaults to 30.
        if (hasContent() || url != null && !url.isEmpty() && !url.equals(" ")) {
            width = Integer.parseInt(getParams().getString("width"));
            height = Integer.parseInt(getParams().getString("height"));
            closeTime = getParams().optInt("close_time", 30);
            // without inline content the creative is fetched from mraid_url first
            if (!hasContent()) {
                createLoader(adRequest, url).start();
            } else {
                interstitial = buildInterstitial(activity, adRequest, packageName, expiry, width, height, preload, closeTime, preloadTask, baseUrl, useLayout);
            }
            return;
        }
        AdController.getVideoController().onLoadFailed(adRequest, this, AdErrorType.IncorrectAdunit);
    }

    @Override
    protected void destroy(Context context) {
        if (videoActivity != null) {
            videoActivity = null;
        }
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void showInVideoActivity(VideoActivity activity, AdRequest3 adRequest) {
        videoActivity = activity;
        ActivityHelper.prepare(videoActivity);

        if (interstitial != null) {
            videoActivity.attachAd(interstitial);
            // Segment and placement ids are passed as strings; with no current placement, the
            // placement string is empty.
            String segment = String.valueOf(adRequest.getSegmentId());
            PlacementInfo placementInfo = AdController.getManager().getPlacement();
            String placement = placementInfo != null ? String.valueOf(placementInfo.getId()) : "";
            interstitial.setSegmentAndPlacement(segment, placement);
            interstitial.show(videoActivity);
            AdController.getVideoController().onShown(adRequest, this);
        }
    }

    @Override
    public void onLoadFailed(AdRequest3 adRequest) {
        // A loader failure is reported as onError rather than as onLoadFailed.
        AdController.getVideoController().onError(adRequest, this);
    }

    @Override
    public void onResponse(AdRequest3 adRequest, VastData vastData, String description) {
        try {
            setVastData(vastData);
            setContent(vastData.getContent());
            // Positive width, height and close time from the response override the params values;
            // zero or negative values keep the params values.
            if (vastData.getWidth() > 0) {
                width = vastData.getWidth();
            }
            if (vastData.getHeight() > 0) {
                height = vastData.getHeight();
            }
            if (vastData.getCloseTime() > 0) {
                closeTime = vastData.getCloseTime();
            }
            // The ad is built against the activity that is current when the response arrives.
            // use_layout is taken from the response instead of from the params.
            interstitial = buildInterstitial(Appodeal.currentActivity, adRequest, packageName, expiry, width, height, preload, closeTime,
                    preloadTask, baseUrl, vastData.isUseLayout());
        } catch (Exception e) {
            Appodeal.logException(e);
            AdController.getVideoController().onLoadFailed(adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    public VideoActivity getVideoActivity() {
        return videoActivity;
    }
}
