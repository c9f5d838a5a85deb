/*
 * Loads and shows an MRAID interstitial from either inline HTML in the adapter config or markup
 * fetched from an MRAID URL. load reads the package, expiry, preload, base URL and layout settings
 * into fields and applies an optional frequency check. It then either builds the MRAIDInterstitial
 * at once or starts an XmlNetworkLoader whose onAdLoaded callback builds it from the returned VAST
 * data. show records the show and starts the video activity, which then calls showInVideoActivity
 * to attach and display the interstitial. onAdLoaded reads fields set by load, so load must come
 * first.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.VideoActivity;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidNetwork3;
import com.appodeal.ads.networks.loader.XmlNetworkLoader;
import com.appodeal.ads.segments.PlacementInfo;
import com.appodeal.ads.utils.VastData;
import com.appodeal.ads.utils.frequency.PreloadTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidInterstitial extends AdAdapter<MraidNetwork3> implements XmlNetworkLoader.XmlNetworkLoadListener<AdRequest3> {

    /**
     * Held from showInVideoActivity until destroy; getVideoActivity returns it.
     */
    private VideoActivity videoActivity;

    /**
     * Taken from config in load and replaced by VAST values only when those are positive.
     */
    private int width;
    private int height;
    private String baseUrl;
    private String packageName;
    private long expiryTime;
    private boolean preload;
    /**
     * Non-null only when the config has a freq block and its check allowed showing; passed to the
     * listener and used by show.
     */
    private PreloadTask frequencyConfig;

    private MRAIDInterstitial mraidInterstitial;
    
    public MraidInterstitial(MraidNetwork3 network) {
        super(network);
    }

    XmlNetworkLoader<AdRequest3> createLoader(AdRequest3 adRequest, String mraidUrl) {
        // The loader reports back to this adapter's onAdLoaded or onAdLoadFailed with the same
        // request.
        return new XmlNetworkLoader<AdRequest3>(this, adRequest, mraidUrl);
    }

    MRAIDInterstitial buildMraidInterstitial(Activity activity, AdRequest3 adRequest, String packageName,
                                             long expiryTime, int width, int height, boolean preload,
                                             PreloadTask frequencyConfig, String baseUrl, boolean useLayout) {
        // One listener object serves as both the MRAID listener and the native feature listener,
        // and carries the package, expiry and frequency config.
        MraidInterstitialListener mraidListener = new MraidInterstitialListener(adRequest, this, packageName, expiryTime, frequencyConfig);
        // The builder reads the current markup through getHtml, so setHtml must run before each
        // build.
        return new MRAIDInterstitial.builder(activity, getHtml(), width, height)
                .setBaseUrl(baseUrl)
                .setListener(mraidListener)
                .setNativeFeatureListener(mraidListener)
                .setPreload(preload)
                .setCloseTime(5)
                .setIsTag(false)
                .setUseLayout(useLayout)
                .build();
    }

    @Override
    protected void destroy(Context context) {
        // Only the reference is dropped; the activity itself is not touched.
        if (videoActivity != null) {
            videoActivity = null;
        }
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
            mraidInterstitial = null;
        }
    }

    @Override
    public void show(final Activity activity, AdRequest3 adRequest) {
        if (frequencyConfig != null) {
            // The show is registered when show is called, not on load, so only shown ads count
            // toward the frequency limit.
            frequencyConfig.registerShow(activity);
        }

        // Nothing is displayed here; the interstitial appears when the video activity calls
        // showInVideoActivity.
        TrackerUtils.startVideoActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        JSONObject frequency = getConfig().optJSONObject("freq");
        packageName = getConfig().optString("package");
        expiryTime = getConfig().optLong("expiry");
        // Defaults: preload and use_layout are true, base_url is null, expiry is 0 and package is
        // the empty string when the keys are absent.
        preload = getConfig().optBoolean("preload", true);
        baseUrl = getConfig().optString("base_url", null);
        boolean useLayout = getConfig().optBoolean("use_layout", true);

        if (frequency != null) {
            frequencyConfig = createPreloadTask(activity, frequency, packageName);
            // When the frequency task refuses, the adapter id is excluded from this request, the
            // load is reported as Canceled, and nothing is fetched or built.
            if (!frequencyConfig.canShow(activity)) {
                frequencyConfig = null;
                adRequest.addExcluded(getId());
                AdCallbackManager.getEventHandler().onLoadError(adRequest, this, AdErrorType.Canceled);
                return;
            }
        } else {
            frequencyConfig = null;
        }

        String html = getConfig().optString("html");
        setHtml(html);
        String mraidUrl = getConfig().optString("mraid_url");

        boolean isTop = getConfig().optBoolean("top", false);
        if (isTop) {
            mraidUrl = TrackerUtils.buildTopUrl(activity, adRequest.getRequestInfo(), mraidUrl);
        }

        // The load fails as an incorrect ad unit only when hasHtml is false and the URL is null,
        // empty or a single space; for example, an mraid_url of " " with no html fails here.
        if (!hasHtml() && (mraidUrl == null || mraidUrl.isEmpty() || mraidUrl.equals(" "))) {
            AdCallbackManager.getEventHandler().onLoadError(adRequest, this, AdErrorType.IncorrectAdunit);
        } else {
            // Both keys are required: a missing key throws JSONException and a non-numeric value
            // throws NumberFormatException, and load passes either on.
            width = Integer.parseInt(getConfig().getString("width"));
            height = Integer.parseInt(getConfig().getString("height"));
            // With only a URL, the interstitial is built later, in onAdLoaded; with HTML it is
            // built right away.
            if (!hasHtml()) {
                XmlNetworkLoader<AdRequest3> mraidLoader = createLoader(adRequest, mraidUrl);
                mraidLoader.load();
            } else {
                mraidInterstitial = buildMraidInterstitial(activity, adRequest, packageName, expiryTime, width, height,
                        preload, frequencyConfig, baseUrl, useLayout);
            }
        }
    }

    @Override
    public void showInVideoActivity(VideoActivity activity, AdRequest3 adRequest) {
        // Stored so getVideoActivity and destroy can reach the activity that hosts the ad.
        videoActivity = activity;
        ActivityHelper.prepare(videoActivity);
        // If no interstitial was built, nothing is shown and no event is sent.
        if (mraidInterstitial != null) {
            videoActivity.setMraidInterstitial(mraidInterstitial);
            String id = String.valueOf(adRequest.getSegmentId());
            PlacementInfo placementInfo = AdCallbackManager.getAdManager().getPlacement();
            // When there is no current placement, the placement id is an empty string.
            String placementId = placementInfo != null ? String.valueOf(placementInfo.getId()) : "";
            mraidInterstitial.setSegmentAndPlacement(id, placementId);
            // afd is copied only when it is positive; otherwise the interstitial keeps its own
            // value.
            if (AdCallbackManager.getAdManager().getAfd() > 0) {
                mraidInterstitial.afd = AdCallbackManager.getAdManager().getAfd();
            }
            mraidInterstitial.show(activity);
            // onShown is reported right after the show call, not from an MRAID callback.
            AdCallbackManager.getEventHandler().onShown(adRequest, this);
        }
    }

    @Override
    public VideoActivity getVideoActivity() {
        return videoActivity;
    }

    @Override
    public void onAdLoadFailed(AdRequest3 adRequest) {
        AdCallbackManager.getEventHandler().onLoadFailed(adRequest, this);
    }

    @Override
    public void onAdLoaded(AdRequest3 adRequest, VastData vastData, String html) {
        try {
            setVastData(vastData);
            // The markup from the VAST data replaces any HTML that was set from config.
            setHtml(vastData.getHtml());

            // Example: a config width of 320 with a VAST width of 0 stays 320, while a VAST width
            // of 480 replaces it.
            if (vastData.getWidth() > 0) {
                width = vastData.getWidth();
            }
            if (vastData.getHeight() > 0) {
                height = vastData.getHeight();
            }
            // Built against Appodeal.currentActivity instead of the activity given to load, and
            // the layout flag comes from the VAST data instead of use_layout.
            mraidInterstitial = buildMraidInterstitial(Appodeal.currentActivity, adRequest, packageName, expiryTime, width, height,
                    preload, frequencyConfig, baseUrl, vastData.isLayoutEnabled());
        } catch (Exception e) {
            Appodeal.logException(e);
            AdCallbackManager.getEventHandler().onLoadError(adRequest, this, AdErrorType.InternalError);
        }
    }
}
