/*
 * Forwards Amazon SDK load results for one request to the shared AdManager callback. On success it
 * stores network-built data on the banner before reporting; expand, collapse and dismiss events
 * are ignored.
 */
package com.appodeal.ads.banner2;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
import com.appodeal.ads.networks.AmazonNetwork;

public class AmazonAdListener implements AdListener {
    private final Request request;
    private final BaseAd banner;

    AmazonAdListener(Request request, BaseAd banner) {
        this.request = request;
        this.banner = banner;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // The cast assumes the banner's network is an AmazonNetwork; any other network throws
        // ClassCastException here.
        banner.setData(((AmazonNetwork) banner.getNetwork()).createData(ad));
        AdManager.getCallback().onLoaded(request, banner);
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        // The AdError is not passed on, so every failure is reported the same way.
        AdManager.getCallback().onFail(request, banner);
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }
}
