/*
 * Loads native ads through the Mintegral SDK and wraps each returned campaign as NativeAdData for
 * the Native callbacks. load reads the unit, app and key parameters and initializes the network.
 * It then builds one property map asking for max ads, with video options unless video is disabled,
 * preloads with it and starts a MtgNativeHandler. That handler's listener fills the shared
 * nativeAds list and reports success, failure or clicks. Each wrapped ad keeps the handler and
 * campaign, so view registration, clicks and media views go back through the handler that loaded
 * it.
 */
package com.appodeal.ads.native_ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdData;
import com.appodeal.ads.NativeAdRequest;
import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeMediaView;
import com.appodeal.ads.NativeNetworkConnector;
import com.appodeal.ads.networks.MintegralAdNetwork;
import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.nativex.view.MTGMediaView;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;
import com.mintegral.msdk.out.OnMTGMediaViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MintegralNativeLoader extends NativeNetworkConnector<MintegralAdNetwork> {

    public MintegralNativeLoader(MintegralAdNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void load(Activity activity, final NativeAdRequest nativeAdRequest, int max) {
        try {
            String unitId = getParams().getString("unit_id");
            String appId = getParams().getString("app_id");
            String appKey = getParams().getString("api_key");
            getAdNetwork().initialize(activity, appId, appKey);

            // nativeAds is replaced on every load with capacity max. The listener below appends to
            // this list and checks its size, so ads from an earlier load are dropped.
            nativeAds = new ArrayList<>(max);

            // The "ad_num" entry asks the SDK for max campaigns in one request.
            Map<String, Object> properties = MtgNativeHandler.getNativeProperties(unitId);
            properties.put("ad_num", max);

            final boolean videoSupport;
            // Video is requested for every ad type except NoVideo, and the 1200 by 627 size is
            // passed as the video frame.
            if (Native.nativeAdType != Native.NativeAdType.NoVideo) {
                properties.put("native_video_width", 1200);
                properties.put("native_video_height", 627);
                videoSupport = true;
            } else {
                videoSupport = false;
            }
            properties.put("videoSupport", videoSupport);
            // preload receives the same map the handler is built with, so both use the identical
            // unit and options.
            MIntegralSDKFactory.getMIntegralSDK().preload(properties);
            final MtgNativeHandler nativeHandler = new MtgNativeHandler(properties, activity);
            nativeHandler.setAdListener(new NativeListener.NativeAdListener() {
                @Override
                public void onAdLoadError(String error) {
                    // An error after some ads were already added still delivers them as a success.
                    // Only an empty list is reported as a failure.
                    if (nativeAds.size() == 0) {
                        Native.getCallbacks().onAdFailedToLoad(nativeAdRequest, MintegralNativeLoader.this);
                    } else {
                        onAdsLoaded(nativeAdRequest);
                    }
                }

                @Override
                public void onAdLoaded(List<Campaign> campaigns, int i) {
                    // Every campaign in the batch becomes one wrapped ad, and the integer argument
                    // is ignored.
                    for (final Campaign campaign : campaigns) {
                        MintegralNativeAd nativeAd = createNativeAd(nativeAdRequest, campaign, nativeHandler);
                        nativeAds.add(nativeAd);
                    }
                    onAdsLoaded(nativeAdRequest);
                }

                @Override
                public void onLoggingImpression(int i) {

                }

                @Override
                public void onAdClick(Campaign campaign) {
                    // The SDK reports a click by campaign, so the matching wrapper is found by
                    // linear search with equals. Only the first match is reported, and a campaign
                    // not in the list triggers no callback.
                    for (NativeAd nativeAd : nativeAds) {
                        if (((MintegralNativeAd) nativeAd).campaign.equals(campaign)) {
                            Native.getCallbacks().onAdClicked(nativeAdRequest, MintegralNativeLoader.this, (NativeAdData) nativeAd);
                            break;
                        }
                    }
                }

                @Override
                public void onAdFramesLoaded(List<Frame> list) {

                }
            });
            nativeHandler.load();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (e.g. from reading the parameters) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The campaign's image URL fills the constructor's url slot and its icon URL the preview slot.
     */
    private MintegralNativeAd createNativeAd(final NativeAdRequest nativeAdRequest, final Campaign campaign, MtgNativeHandler nativeHandler) {
        return new MintegralNativeAd(nativeAdRequest, campaign, nativeHandler, MintegralNativeLoader.this, campaign.getImageUrl(), campaign.getIconUrl());
    }

    /**
     * Pairs one campaign with the handler that loaded it, so registration and unregistration reach
     * the handler with the same campaign.
     */
    private static class MintegralNativeAd extends NativeAdData {
        private final MtgNativeHandler nativeHandler;
        private final Campaign campaign;
        private View adView;

        MintegralNativeAd(final NativeAdRequest nativeAdRequest, Campaign campaign, MtgNativeHandler nativeHandler, NativeNetworkConnector connector, String url, String preview) {
            // Title, description and call-to-action text come from the campaign's app name, app
            // description and ad call.
            super(nativeAdRequest, connector, campaign.getAppName(), campaign.getAppDesc(), campaign.getAdCall(), url, preview);
            this.campaign = campaign;
            this.nativeHandler = nativeHandler;
        }

        @Override
        public float getRating() {
            return (float) campaign.getRating();
        }

        @Override
        public void registerView(NativeAdView nativeAdView) {
            super.registerView(nativeAdView);
            // The view is kept so unregisterView can hand the same view back to the handler.
            adView = nativeAdView;
            nativeHandler.registerView(nativeAdView, campaign);
            // The per-view hooks below are empty, so clicks on the tree come only from the
            // handler's own registration.
            registerClickableViews((ViewGroup)nativeAdView);
        }

        @Override
        public void unregisterView() {
            super.unregisterView();
            nativeHandler.unregisterView(adView, campaign);
        }

        @Override
        protected void registerClickableView(View clickableView) {}

        @Override
        protected void unregisterClickableView(View clickableView) {}

        @Override
        public void setMediaView(NativeMediaView nativeMediaView) {
            // Existing children are cleared first, so repeated calls leave a single media view.
            nativeMediaView.removeAllViews();
            MTGMediaView mtgMediaView = new MTGMediaView(nativeMediaView.getContext());
            mtgMediaView.setIsAllowFullScreen(true);
            mtgMediaView.setNativeAd(campaign);
            mtgMediaView.setOnMediaViewListener(new OnMTGMediaViewListener() {
                @Override
                public void onEnterFullscreen() {

                }

                @Override
                public void onExitFullscreen() {

                }

                @Override
                public void onStartRedirection(Campaign campaign, String s) {

                }

                @Override
                public void onFinishRedirection(Campaign campaign, String s) {
                    // Only a finished redirection from the media view is reported as a click.
                    // Starts, failures and video clicks are ignored.
                    Native.getCallbacks().onAdClicked(adRequest, networkConnector, MintegralNativeAd.this);
                }

                @Override
                public void onRedirectionFailed(Campaign campaign, String s) {

                }

                @Override
                public void onVideoAdClicked(Campaign campaign) {

                }
            });
            // The media view fills its container and is centered in it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            nativeMediaView.addView(mtgMediaView, layoutParams);
        }

        @Override
        public int getAdId() {
            // The id is the campaign's hash code, so it is only as distinct as Campaign.hashCode.
            return campaign.hashCode();
        }

        @Override
        public boolean containsVideo() {
            try {
                // The cast expects the campaign to be a CampaignEx. If it isn't, the exception is
                // caught, logged and the ad counts as having no video, as it does when the encoded
                // URL is null or empty.
                String videoUrl = ((CampaignEx) campaign).getVideoUrlEncode();
                return videoUrl != null && !videoUrl.isEmpty();
            } catch (Exception e) {
                Appodeal.logException(e);
                return false;
            }
        }
    }
}
