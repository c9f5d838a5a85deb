// Stands in for the Appodeal SDK's news-feed native ad view
// (com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed), which is not served here: a plain, empty
// NativeAdView (a FrameLayout) with the constructor layouts use. The stand-in Appodeal never
// loads an ad, so the setters keep nothing and the view stays empty.
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeAdView;

public class NativeAdViewNewsFeed extends NativeAdView {

    public NativeAdViewNewsFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlacement(String placement) {
    }

    public void setNativeAd(NativeAd nativeAd) {
    }

    public void setCallToActionColor(int color) {
    }
}
