/*
 * Forwards Tapjoy placement and video events for one request to the shared callback manager. A
 * request that succeeds without available content counts as a load failure. When content is
 * available, the load is reported only once onContentReady arrives. Shown, dismissed and
 * video-complete events map to onShown, onClosed and onFinished, and purchase, reward, video-start
 * and video-error events are ignored.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;

class TapjoyPlacementListener implements TJPlacementListener, TJPlacementVideoListener {
    /**
     * The request and adapter are fixed at construction, so each listener instance reports for a
     * single load request.
     */
    private final AdRequest3 request;
    private final AdAdapter adapter;

    TapjoyPlacementListener(AdRequest3 request, AdAdapter adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // With content available nothing is reported here; onContentReady reports the load.
        if (!tjPlacement.isContentAvailable()) {
            AdCallbackManager.getInstance().onLoadFailed(request, adapter);
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        AdCallbackManager.getInstance().onLoadFailed(request, adapter);
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        AdCallbackManager.getInstance().onLoaded(request, adapter);
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        AdCallbackManager.getInstance().onShown(request, adapter);
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        AdCallbackManager.getInstance().onClosed(request, adapter);
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

    }

    @Override
    public void onVideoStart(TJPlacement tjPlacement) {

    }

    @Override
    public void onVideoComplete(TJPlacement tjPlacement) {
        // Completion is reported separately from dismissal, so a closed ad reaches onFinished only
        // if its video played to the end.
        AdCallbackManager.getInstance().onFinished(request, adapter);
    }

    @Override
    public void onVideoError(TJPlacement tjPlacement, String s) {

    }
}
