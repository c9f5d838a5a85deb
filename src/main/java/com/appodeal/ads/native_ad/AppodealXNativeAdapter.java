/*
 * Loads native ads from the AppodealX SDK through a configured URL and adapts each result to
 * NativeAdData. loadAd checks the URL, may rebuild it with the request id, and starts a NativeAd
 * whose listener, made by createListener, records demand source, eCPM and ad data, then appends a
 * wrapper and notifies the controller. The nativeAd field holds the request in progress so
 * stopLoading can cancel it. The wrapper passes views, clicks, impressions and media binding
 * through to the NativeAdObject, and it copies rating, URL and video tag at construction time.
 */
package com.appodeal.ads.native_ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAdData;
import com.appodeal.ads.NativeAdRequest;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeMediaView;
import com.appodeal.ads.NativeNetworkConnector;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.config.RequestConfig;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodealx.sdk.AdError;
import com.appodealx.sdk.NativeAd;
import com.appodealx.sdk.NativeAdObject;
import com.appodealx.sdk.NativeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppodealXNativeAdapter extends NativeNetworkConnector<AppodealXNetwork> {

    /**
     * Set on every loadAd call, so stopLoading cancels only the most recent request.
     */
    NativeAd nativeAd;

    public AppodealXNativeAdapter(AppodealXNetwork network) {
        super(network);
    }

    @Override
    public void loadAd(Activity activity, final NativeAdRequest request, final int count) throws JSONException {
        String url = getParams().getString("url");

        // A null or empty URL is reported as an incorrect ad unit, and no request is started.
        if (TextUtils.isEmpty(url)) {
            Native.getController().onAdError(request, this, AdErrorType.IncorrectAdunit);
            return;
        }

        // The list is created before the request so onNativeLoaded can append to it.
        nativeAds = new ArrayList<>(count);

        // When the optional "top" flag is true, the URL is rebuilt through TrackerUtils using the
        // request id. The flag is false by default.
        if (getParams().optBoolean("top", false)) {
            url = TrackerUtils.buildUrl(activity, request.getRequestId(), url);
        }
        List<JSONObject> pluginVast = getNetwork().getNetworkParams(getParams());
        Map<String, String> additionalParam = new HashMap<>();
        // The configured media asset type is sent as an extra request parameter.
        additionalParam.put("mediaAssetType", Native.mediaAssetType.toString());

        nativeAd = new NativeAd();
        nativeAd.loadAd(activity, url, pluginVast, additionalParam, RequestConfig.getInstance().getExtraData(), createListener(request));
    }

    @Override
    public void stopLoading(int placementId) {
        super.stopLoading(placementId);
        if (nativeAd != null) {
            nativeAd.cancel();
        }
    }

    NativeListener createListener(final NativeAdRequest request) {
        return new NativeListener() {
            @Override
            public void onNativeLoaded(NativeAdObject ad) {
                setDemandSource(ad.getDemandSource());
                setEcpm(ad.getEcpm());
                // Ad data and ad id are set only when the network has data for this ad id. Demand
                // source and eCPM are always set.
                JSONObject event = getNetwork().findAdData(ad.getAdId());
                if (event != null) {
                    setAdData(event);
                    setAdId(ad.getAdId());
                }

                AppodealXNativeAd nativeAd = new AppodealXNativeAd(request, ad, AppodealXNativeAdapter.this);
                // Results are appended, not replacing earlier ones, and the controller is notified
                // after each one.
                nativeAds.add(nativeAd);
                notifyLoaded(request);
            }

            @Override
            public void onNativeExpired() {
                // nothing to do
            }

            @Override
            public void onNativeFailedToLoad(AdError adError) {
                Native.getController().onAdFailedToLoad(request, AppodealXNativeAdapter.this);
            }

            @Override
            public void onNativeClicked() {
                // Clicks are always reported against the first ad in nativeAds.
                Native.getController().onAdClicked(request, AppodealXNativeAdapter.this, nativeAds.get(0));
            }
        };
    }


    static class AppodealXNativeAd extends NativeAdData {

        final NativeAdObject nativeAdObject;
        final float rating;
        final String url;
        final String videoTag;

        AppodealXNativeAd(NativeAdRequest request, NativeAdObject nativeAdObject, NativeNetworkConnector connector) {
            super(request, connector,
                    nativeAdObject.getTitle(),
                    nativeAdObject.getDescription(),
                    nativeAdObject.getCta(),
                    nativeAdObject.getImage(),
                    nativeAdObject.getIcon());

            // Rating, click URL and video tag are read once here, so later getters return these
            // copies and not fresh values from the object.
            rating = (float) nativeAdObject.getRating();
            url = nativeAdObject.getUrl();
            videoTag = nativeAdObject.getVideoTag();
            this.nativeAdObject = nativeAdObject;
        }

        @Override
        public View getIconView(Context context) {
            return nativeAdObject.getIconView(context);
        }

        @Override
        public View getProviderView(Context context) {
            // A provider view is wrapped in a square container 20 density-scaled pixels wide, for
            // example 40 px at density 2.0. Without one, the base provider view is used.
            View providerView = nativeAdObject.getProviderView(context);
            if (providerView != null) {
                RelativeLayout relativeLayout = new RelativeLayout(context);
                relativeLayout.addView(providerView, new RelativeLayout.LayoutParams(
                        Math.round(20 * TrackerUtils.getDensity(context)), Math.round(20 * TrackerUtils.getDensity(context))));
                return relativeLayout;
            } else {
                return super.getProviderView(context);
            }
        }

        @Override
        protected void handleClick(View view) {
            // The click is tracked first, then the URL is opened, calling onUrlOpened through the
            // callback. The SDK object is told about the click last.
            trackClick(view.getContext());
            TrackerUtils.openUrl(view.getContext(), url, new Runnable() {
                @Override
                public void run() {
                    onUrlOpened();
                }
            });
            nativeAdObject.onAdClick();
        }

        @Override
        public void bindNativeAdView(NativeAdView nativeAdView) {
            super.bindNativeAdView(nativeAdView);
            // The SDK object gets the view and its clickable children, and the base registration
            // then covers the same view as a ViewGroup.
            nativeAdObject.registerViewForInteraction(nativeAdView, nativeAdView.getClickableViews());
            registerViews((ViewGroup) nativeAdView);
        }

        @Override
        public void bindMediaView(NativeMediaView nativeMediaView) {
            View rendererMediaView = nativeAdObject.getMediaView(Appodeal.context);
            // The base media binding is used when video is disabled, when the ad has no video, or
            // when the SDK returns no media view. Otherwise the SDK view fills and is centred in
            // the host view.
            if (Native.adType == Native.NativeAdType.NoVideo || !hasVideo() || rendererMediaView == null) {
                super.bindMediaView(nativeMediaView);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                nativeMediaView.removeAllViews();
                nativeMediaView.addView(rendererMediaView, layoutParams);
            }
        }

        @Override
        public void unregisterViews() {
            super.unregisterViews();
            nativeAdObject.unregisterViewForInteraction();
        }

        @Override
        protected void trackImpression(View view) {
            // Impressions go to the SDK object together with the id of the placement this ad is
            // shown in.
            nativeAdObject.onImpression(getPlacement().getId());
        }

        @Override
        public boolean containsVideo() {
            return nativeAdObject.containsVideo();
        }

        @Override
        public void destroy() {
            nativeAdObject.destroy();
            super.destroy();
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getAgeRestrictions() {
            return nativeAdObject.getAgeRestrictions();
        }

        @Override
        public float getRating() {
            return rating;
        }

        @Override
        protected String getVideoTag() {
            return videoTag;
        }

        @Override
        public boolean hasVideo() {
            // True if the base data has a video URL or the SDK object reports video.
            return getVideoUrl() != null || nativeAdObject.hasVideo();
        }

        @Override
        public int getHash() {
            return nativeAdObject.getHash();
        }
    }
}
