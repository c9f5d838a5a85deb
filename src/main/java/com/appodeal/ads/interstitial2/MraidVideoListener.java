/*
 * Bridges MRAID video addendum events to the shared ad callbacks for one request and adapter. Load
 * success and no fill map to loaded and load failed, a hide maps to closed and finishes the
 * adapter's video activity, video completion maps to finished, and an open-browser request counts
 * as a click. The other playback milestones are only logged, and the calendar, video, picture, SMS
 * and telephone native features do nothing.
 */
package com.appodeal.ads.interstitial2;

import android.webkit.WebView;

import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.TrackerUtils;

import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.MRAIDVideoAddendumInterstitial;
import org.nexage.sourcekit.mraid.MRAIDVideoAddendumInterstitialListener;

public class MraidVideoListener implements MRAIDNativeFeatureListener, MRAIDVideoAddendumInterstitialListener {

    private final AdRequest3 adRequest;
    private final AdAdapter adapter;

    public MraidVideoListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    /**
     * Native features other than opening a browser are accepted and ignored.
     */
    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {

    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {

    }

    @Override
    public void mraidNativeFeatureOpenBrowser(final String url, WebView webView) {
        // The click is reported before the activity is detached and the browser opens.
        AdCallbackManager.getCallbacks().onAdClicked(adRequest, adapter);
        ActivityHelper.detach(adapter.getVideoActivity());

        // The runnable finishes the video activity if one is still set, and
        // overridePendingTransition(0, 0) drops the closing animation; the activity is fetched
        // from the adapter on each call.
        TrackerUtils.openBrowser(Appodeal.context, url, new Runnable() {
            @Override
            public void run() {
                if (adapter.getVideoActivity() != null) {
                    adapter.getVideoActivity().finish();
                    adapter.getVideoActivity().overridePendingTransition(0,0);
                }
            }
        });
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {

    }

    @Override
    public void mraidNativeFeatureSendSms(String recipient) {

    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {

    }

    @Override
    public void mraidVideoAddendumInterstitialLoaded(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        AdCallbackManager.getCallbacks().onAdLoaded(adRequest, adapter);
    }

    @Override
    public void mraidVideoAddendumInterstitialNoFill(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        AdCallbackManager.getCallbacks().onAdLoadFailed(adRequest, adapter);
    }

    /**
     * Shown is reported by MraidVideoInterstitial.showInVideoActivity, so this event does nothing
     * here.
     */
    @Override
    public void mraidVideoAddendumInterstitialShow(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
    }

    @Override
    public void mraidVideoAddendumInterstitialHide(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        // Closed is reported first, then the video activity, if any, is finished without a
        // transition animation.
        AdCallbackManager.getCallbacks().onAdClosed(adRequest, adapter);
        if (adapter.getVideoActivity() != null) {
            adapter.getVideoActivity().finish();
            adapter.getVideoActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void mraidVideoAddendumViewLog(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial, String msg) {
        Appodeal.log("mraidVideoAddendumViewLog (" + msg + ")");
    }

    @Override
    public void mraidVideoAddendumViewUserClose(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        // User close is only logged; the closed callback is sent from the hide event.
        Appodeal.log("mraidVideoAddendumViewUserClose");
    }

    @Override
    public void mraidVideoAddendumViewPlaying(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewPlaying");
    }

    @Override
    public void mraidVideoAddendumViewPaused(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewPaused");
    }

    @Override
    public void mraidVideoAddendumViewComplete(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewComplete");
        // Completion is the only playback milestone forwarded to the callbacks.
        AdCallbackManager.getCallbacks().onAdFinished(adRequest, adapter);
    }

    @Override
    public void mraidVideoAddendumViewThirdQuartile(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewThirdQuartile");
    }

    @Override
    public void mraidVideoAddendumViewMidpoint(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewMidpoint");
    }

    @Override
    public void mraidVideoAddendumViewFirstQuartile(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewFirstQuartile");
    }

    @Override
    public void mraidVideoAddendumViewVideoStart(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewVideoStart");
    }

    @Override
    public void mraidVideoAddendumViewSkipped(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewSkipped");
    }

    @Override
    public void mraidVideoAddendumViewSkippableStateChange(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial, boolean skippable) {
        Appodeal.log("mraidVideoAddendumViewSkippableStateChange - " + String.valueOf(skippable));
    }

    @Override
    public void mraidVideoAddendumViewStarted(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewStarted");
    }

    @Override
    public void mraidVideoAddendumViewStopped(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial) {
        Appodeal.log("mraidVideoAddendumViewStopped");
    }

    @Override
    public void mraidVideoAddendumViewError(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial, String msg) {
        Appodeal.log("mraidVideoAddendumViewError (" + msg + ")");
    }

    @Override
    public void mraidVideoAddendumViewClickThru(MRAIDVideoAddendumInterstitial mraidVideoAddendumInterstitial, String url) {
        Appodeal.log("mraidVideoAddendumViewClickThru (" + url + ")");
    }

}
