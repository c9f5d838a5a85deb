/*
 * Forwards the Amazon SDK's banner callbacks for one request to the shared BannerController,
 * passing along the ad that made the request. On a load it first copies the network's extracted ad
 * info onto the ad. Failures pass straight through, and expand, collapse and dismiss events are
 * ignored.
 */
package com.appodeal.ads.banner;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.networks.AmazonNetwork;

public class AmazonBannerListener implements AdListener {

    private final BannerRequest callback;
    private final BaseAd ad;

    AmazonBannerListener(BannerRequest callback, BaseAd ad) {
        this.callback = callback;
        this.ad = ad;
    }

    @Override
    public void onAdLoaded(Ad amazonAd, AdProperties adProperties) {
        // The ad data is set before onLoaded so the controller sees it; the cast requires the ad's
        // network to be an AmazonNetwork.
        ad.setAdData(((AmazonNetwork) ad.getNetwork()).extractAdInfo(amazonAd));
        BannerController.getInstance().onLoaded(callback, ad);
    }

    @Override
    public void onAdFailedToLoad(Ad amazonAd, AdError adError) {
        BannerController.getInstance().onFailedToLoad(callback, ad);
    }

    @Override
    public void onAdExpanded(Ad amazonAd) {

    }

    @Override
    public void onAdCollapsed(Ad amazonAd) {

    }

    @Override
    public void onAdDismissed(Ad amazonAd) {

    }
}
