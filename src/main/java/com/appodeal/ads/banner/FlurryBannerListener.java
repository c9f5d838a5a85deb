/*
 * Maps the Flurry banner callbacks for one request onto the BannerController. A fetch becomes a
 * load, an error becomes a failed load and a click becomes a click. Rendering, fullscreen,
 * app-exit and video events are ignored.
 */
package com.appodeal.ads.banner;

import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

public class FlurryBannerListener implements FlurryAdBannerListener {

    private final BannerRequest callback;
    private final BaseAd ad;

    FlurryBannerListener(BannerRequest callback, BaseAd ad) {
        this.callback = callback;
        this.ad = ad;
    }

    @Override
    public void onClicked(FlurryAdBanner flurryAdBanner) {
        BannerController.getInstance().onClicked(callback, ad);
    }

    @Override
    public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {

    }

    @Override
    public void onAppExit(FlurryAdBanner flurryAdBanner) {

    }

    @Override
    public void onRendered(FlurryAdBanner flurryAdBanner) {

    }

    @Override
    public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {

    }

    @Override
    public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {

    }

    @Override
    public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int i) {
        // Any error type and code counts as a failed load, because neither argument is checked.
        BannerController.getInstance().onFailedToLoad(callback, ad);
    }

    @Override
    public void onFetched(FlurryAdBanner flurryAdBanner) {
        // The fetch alone marks the ad as loaded; onRendered is not awaited.
        BannerController.getInstance().onLoaded(callback, ad);
    }
}
