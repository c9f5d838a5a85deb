/*
 * Loads MRAID interstitials whose showing can be capped by frequency settings from the unit's
 * "freq" object. load reads the unit's JSON into fields and cancels the unit when the cap forbids
 * showing. It then either builds the interstitial from inline HTML or fetches markup via
 * XmlNetworkLoader, whose onLoaded or onLoadFailed finishes the load. show counts the show against
 * the cap and starts the interstitial activity, which calls showInActivity to display the built
 * view; destroy releases it.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidFrequencyNetwork;
import com.appodeal.ads.networks.loaders.XmlNetworkLoader;
import com.appodeal.ads.utils.VastData;
import com.appodeal.ads.utils.frequency.FrequencySettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidFrequencyInterstitialAdapter extends InterstitialNetworkAd<MraidFrequencyNetwork> implements XmlNetworkLoader.XmlNetworkLoadListener<InterstitialAdRequest> {
    /**
     * These fields are filled by load and reused when the XML loader calls back, so onLoaded
     * builds with the same unit settings.
     */
    private long expiry;
    private int width;
    private int height;
    private boolean preload;
    private String baseUrl;
    private FrequencySettings frequencySettings;
    private String packageName;
    private InterstitialActivity activity;
    private MRAIDInterstitial mraidInterstitial;
    private boolean tag;

    public MraidFrequencyInterstitialAdapter(MraidFrequencyNetwork network) {
        super(network);
    }

    XmlNetworkLoader<InterstitialAdRequest> createLoader(InterstitialAdRequest adRequest, String url) {
        return new XmlNetworkLoader<>(this, adRequest, url);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest adRequest) {
        if (frequencySettings != null) {
            frequencySettings.trackShow(activity);
        }
        TrackerUtils.startInterstitialActivity(activity);
    }

    @Override
    public void load(Activity activity, InterstitialAdRequest adRequest, int requestedAdType) throws JSONException {
        JSONObject frequencyData = getJsonData().optJSONObject("freq");
        packageName = getJsonData().optString("package");
        expiry = getJsonData().optLong("expiry");
        // With the opt getters, a missing "package" gives an empty string and "expiry" gives 0.
        // "preload" and "use_layout" default to true, "base_url" to null and "tag" to false.
        preload = getJsonData().optBoolean("preload", true);
        baseUrl = getJsonData().optString("base_url", null);
        tag = getJsonData().optBoolean("tag");
        boolean useLayout = getJsonData().optBoolean("use_layout", true);
        if (frequencyData != null) {
            frequencySettings = createFrequencySettings(activity, frequencyData, packageName);
            // When the cap is reached, the unit is recorded as canceled on the request and load
            // ends with a Canceled failure. frequencySettings is cleared, so show will not count
            // it.
            if (!frequencySettings.canShow(activity)) {
                frequencySettings = null;
                adRequest.addCanceledAdUnit(getAdUnit());
                InterstitialController.getEventHandler().onAdLoadFailed(adRequest, this, AdErrorType.Canceled);
                return;
            }
        } else {
            frequencySettings = null;
        }
        setHtml(getJsonData().optString("html"));
        String url = getJsonData().optString("mraid_url");
        if (getJsonData().optBoolean("top", false)) {
            url = TrackerUtils.buildTopUrl(activity, adRequest.getId(), url);
        }
        // Needs inline HTML or a usable URL; an empty string or a single space counts as no URL,
        // so a unit with neither fails as IncorrectAdunit.
        if (!hasHtml() && (url == null || url.isEmpty() || url.equals(" "))) {
            InterstitialController.getEventHandler().onAdLoadFailed(adRequest, this, AdErrorType.IncorrectAdunit);
            return;
        }
        // getString throws JSONException when width or height is absent, and parseInt throws
        // NumberFormatException on non-numeric text; either ends load by exception.
        width = Integer.parseInt(getJsonData().getString("width"));
        height = Integer.parseInt(getJsonData().getString("height"));
        // Inline HTML is built at once; otherwise the load finishes asynchronously in onLoaded or
        // onLoadFailed.
        if (hasHtml()) {
            mraidInterstitial = createCappedMraidInterstitial(activity, adRequest, packageName, expiry, width, height, preload, frequencySettings, baseUrl, tag, useLayout);

        } else {
            XmlNetworkLoader<InterstitialAdRequest> loader = createLoader(adRequest, url);
            loader.start();
        }
    }

    @Override
    protected void destroy(Context context) {
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
            mraidInterstitial = null;
        }
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public void showInActivity(InterstitialActivity interstitialActivity, InterstitialAdRequest adRequest) {
        activity = interstitialActivity;
        ActivityHelper.setup(interstitialActivity);
        if (mraidInterstitial != null) {
            interstitialActivity.setMraidInterstitial(mraidInterstitial);
            String segmentId = String.valueOf(adRequest.getSegmentId());
            String placementId = "";
            if (InterstitialController.getManager().getPlacement() != null) {
                placementId = String.valueOf(InterstitialController.getManager().getPlacement().getId());
            }
            mraidInterstitial.setSegmentAndPlacement(segmentId, placementId);
            // Only a positive afd from the manager overrides the interstitial's own value.
            if (InterstitialController.getManager().getAfd() > 0) {
                mraidInterstitial.afd = InterstitialController.getManager().getAfd();
            }
            mraidInterstitial.show(interstitialActivity);
            InterstitialController.getEventHandler().onAdShown(adRequest, this);
        }
    }

    @Override
    public void onLoadFailed(InterstitialAdRequest adRequest) {
        InterstitialController.getEventHandler().onAdNoFill(adRequest, this);
    }

    @Override
    public void onLoaded(InterstitialAdRequest adRequest, VastData vastData, String top) {
        try {
            applyVastData(vastData);
            setHtml(vastData.getHtml());
            // VAST sizes replace the unit's sizes only when positive. For example, a VAST width of
            // 0 keeps the width parsed in load.
            if (vastData.getWidth() > 0) {
                width = vastData.getWidth();
            }
            if (vastData.getHeight() > 0) {
                height = vastData.getHeight();
            }
            // Uses Appodeal.currentActivity, since the callback has no activity, and takes the
            // layout flag from the VAST data rather than the unit's "use_layout".
            mraidInterstitial = createCappedMraidInterstitial(Appodeal.currentActivity, adRequest, packageName, expiry, width, height, preload, frequencySettings, baseUrl, tag, vastData.isUseLayout());
        } catch (Exception exception) {
            Appodeal.logException(exception);
            InterstitialController.getEventHandler().onAdLoadFailed(adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onFinished() {
        // Base finish handling runs first; then the interstitial records its finish tracking if
        // one was built.
        super.onFinished();
        if (mraidInterstitial != null) {
            mraidInterstitial.trackAppodealXFinish();
        }
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }

}
