/*
 * Loads one AdMob unified native ad and wraps it as NativeAdData for the SDK's native pipeline.
 * loadAd reads the ad unit key from the params, initializes the network, sets image and optional
 * video options, and starts an AdLoader whose listeners report load, failure and clicks to the
 * Native controller. A loaded ad is accepted only when every required asset is present, and it
 * then becomes the single entry of nativeAds. The wrapper builds a UnifiedNativeAdView around the
 * host view's asset views and gives AdMob a MediaView it creates itself, so media binding and view
 * creation share the mediaView field.
 */
package com.appodeal.ads.native_ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAdData;
import com.appodeal.ads.NativeAdRequest;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeMediaView;
import com.appodeal.ads.NativeNetworkConnector;
import com.appodeal.ads.networks.AdMobNetwork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

import org.json.JSONException;

public class AdmobNativeAdapter extends NativeNetworkConnector<AdMobNetwork> {

    public AdmobNativeAdapter(AdMobNetwork network) {
        super(network);
    }

    /**
     * All five assets must be present: headline, body, icon, call to action and a first image. The
     * image list must be non-null, non-empty and have a non-null first element, so an empty list
     * fails before get(0) is reached.
     */
    private boolean hasRequiredAssets(UnifiedNativeAd ad){
        return  ad.getHeadline() != null
                && ad.getBody() != null
                && ad.getImages() != null && ad.getImages().size() > 0 && ad.getImages().get(0) != null
                && ad.getIcon() != null
                && ad.getCallToAction() != null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void loadAd(Activity activity, final NativeAdRequest request, final int count) throws JSONException {
        // org.json's getString throws JSONException when the key is missing, so the load stops
        // before any AdMob call.
        String admobKey = getParams().getString("admob_key");

        getNetwork().initialize(activity);
        NativeAdOptions.Builder builder = new NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(false)
                .setRequestMultipleImages(false)
                .setImageOrientation(2);

        // Video options are attached only when the configured ad type allows video, and such video
        // starts with sound on.
        if (Native.adType != Native.NativeAdType.NoVideo) {
            builder.setVideoOptions(new VideoOptions.Builder().setStartMuted(false).build());
        }

        new AdLoader.Builder(activity, admobKey).forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // An ad missing any required asset is reported as an incorrect creative,
                        // and nativeAds is left as it was.
                        if (hasRequiredAssets(ad)) {
                            String imageUrl = ad.getImages().get(0).getUri().toString();
                            String iconUrl = ad.getIcon().getUri().toString();

                            AdmobNativeAd nativeAd = new AdmobNativeAd(request, AdmobNativeAdapter.this, ad, iconUrl,  imageUrl);
                            // Each successful load replaces nativeAds with a new list. Only one ad
                            // is added, whatever count is, so count only sets the initial
                            // capacity.
                            nativeAds = new ArrayList<>(count);
                            nativeAds.add(nativeAd);
                            notifyLoaded(request);
                        } else {
                            Native.getController().onAdError(request, AdmobNativeAdapter.this, AdErrorType.IncorrectCreative);
                        }
                    }
                }
        ).withAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Native.getController().onAdFailedToLoad(request, AdmobNativeAdapter.this);
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the application and opening the ad (below) are both reported as a click
                // on the first stored ad.
                Native.getController().onAdClicked(request, AdmobNativeAdapter.this, nativeAds.get(0));
            }

            @Override
            public void onAdOpened() {
                Native.getController().onAdClicked(request, AdmobNativeAdapter.this, nativeAds.get(0));
            }
        })
        .withNativeAdOptions(builder.build())
        .build().loadAd(getNetwork().createAdRequest(activity));
    }

    /**
     * Keeps the AdMob ad for binding and cleanup. The adView and mediaView fields are filled later
     * by the view callbacks, not by the constructor.
     */
    private static class AdmobNativeAd extends NativeAdData {
        private UnifiedNativeAdView adView;
        private final UnifiedNativeAd nativeAd;
        private MediaView mediaView;

        AdmobNativeAd(NativeAdRequest request, NativeNetworkConnector connector, UnifiedNativeAd nativeAd, String icon_url, String image_url) {
            super(request, connector, nativeAd.getHeadline(),
                    nativeAd.getBody(),
                    nativeAd.getCallToAction(),
                    image_url,
                    icon_url
            );
            this.nativeAd = nativeAd;
        }

        /**
         * Left empty because clicks reach the controller through the AdListener's onAdOpened and
         * onAdLeftApplication callbacks.
         */
        @Override
        protected void handleClick(View view) {
        }

        @Override
        public void bindNativeAdView(NativeAdView view) {
            super.bindNativeAdView(view);

            // The AdMob ad is attached only if createAdView has already built adView. Otherwise
            // binding covers the base class work only.
            if (adView != null) {
                adView.setNativeAd(nativeAd);
            }
        }

        @Override
        public void bindMediaView(NativeMediaView nativeMediaView) {
            // Each call replaces mediaView with a new MediaView that fills and is centred in the
            // host media view, after any earlier children are removed.
            mediaView = new MediaView(nativeMediaView.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            nativeMediaView.removeAllViews();
            nativeMediaView.addView(mediaView, layoutParams);
        }

        @Override
        protected void trackImpression(View view) {
        }

        /**
         * Built once per wrapper and reused after that. The media view it registers is whatever
         * bindMediaView created before this call, so media is attached only if that call came
         * first.
         */
        @Override
        public void createAdView(NativeAdView nativeAdView){
            if (adView == null) {
                adView = new UnifiedNativeAdView(nativeAdView.getContext());

                adView.setHeadlineView(nativeAdView.getTitleView());
                adView.setBodyView(nativeAdView.getDescriptionView());
                adView.setIconView(nativeAdView.getNativeIconView());
                adView.setCallToActionView(nativeAdView.getCallToActionView());
                adView.setStarRatingView(nativeAdView.getRatingView());
                adView.setMediaView(mediaView);
                nativeAdView.configureContainer(adView);
            }
        }

        @Override
        public void destroy() {
            // The AdMob ad is destroyed in every case, the ad view only if it was ever created.
            nativeAd.destroy();
            if (adView != null) {
                adView.destroy();
            }
            super.destroy();
        }

        @Override
        public float getRating() {
            // A zero star rating counts as missing. For example, 4.5 returns 4.5f, while null or 0
            // falls back to the base rating.
            if (nativeAd.getStarRating() != null && nativeAd.getStarRating() != 0) {
                return nativeAd.getStarRating().floatValue();
            }
            return super.getRating();
        }

        @Override
        public boolean hasVideo() {
            return nativeAd.getVideoController().hasVideoContent();
        }

        @Override
        public int getHash() {
            return nativeAd.hashCode();
        }
    }
}
