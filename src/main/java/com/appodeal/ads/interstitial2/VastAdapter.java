/*
 * Loads a VAST video ad from a URL and plays it as a non-rewarded video. load reads the URL and
 * the auto-close flag, builds the player listener and starts an MraidUrlRequest that calls back
 * onNoFill or onVastLoaded. A valid response is wrapped, stored as ad data and preloaded into a
 * new player on the current activity. show plays only when the player's file check passes, and
 * progress and completion ticks also fire the response's own tracking URLs.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidUrlNetwork;
import com.appodeal.ads.networks.loader.MraidUrlRequest;
import com.appodeal.ads.placement.PlacementInfo;
import com.appodeal.ads.utils.TrackerConfig;

import org.json.JSONException;
import org.nexage.sourcekit.util.Video;
import org.nexage.sourcekit.vast.VASTPlayer;

public class VastAdapter extends AdAdapter<MraidUrlNetwork> implements MraidUrlRequest.MraidUrlListener<AdRequest3> {

    /**
     * Holds the last parsed response; onProgress and onVideoCompleted read its URLs, so they rely
     * on a successful onVastLoaded.
     */
    private MraidUrlNetwork.UrlAdResponse vastAd;
    private VASTPlayer vastPlayer;
    private boolean autoClose;
    private VastPlayerListener vastRequest;
    /**
     * Reset for each new response so that its progress URLs fire once.
     */
    private boolean progressTracked;

    public VastAdapter(MraidUrlNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // vastPlayer is created only after a valid response, so show needs a completed load.
        if (vastPlayer.checkFile()) {
            vastPlayer.play(activity, Video.Type.NON_REWARDED, autoClose, vastRequest);
        } else {
            AdCallbackManager.getCallbacks().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        String url = getAdUnitData().getString("url");
        autoClose = getAdUnitData().optBoolean("video_auto_close", false);
        // Created before loading so that the player load and show use the same listener instance.
        vastRequest = createVastRequest(adRequest);
        createLoader(adRequest, url).start();
    }

    @Override
    public void onNoFill(AdRequest3 adRequest) {
        AdCallbackManager.getCallbacks().onAdLoadFailed(adRequest, this);
    }

    @Override
    public void onVastLoaded(AdRequest3 adRequest, String response) {
        try {
            // An invalid response fails the load and is neither parsed nor loaded.
            if (getNetwork().isInvalidResponse(response)) {
                AdCallbackManager.getCallbacks().onAdLoadFailed(adRequest, this);
                return;
            }
            vastAd = new MraidUrlNetwork.UrlAdResponse(response);
            progressTracked = false;
            setAdData(vastAd.getContent());

            // Uses the globally current activity rather than the one given to load, which may
            // differ by the time the loader calls back.
            vastPlayer = createPlayer(Appodeal.currentActivity, adRequest);
            vastPlayer.loadVideoWithData(getAdData(), vastRequest);
        } catch (Exception ex) {
            Appodeal.logException(ex);
            AdCallbackManager.getCallbacks().onAdLoadError(adRequest, this, AdErrorType.InternalError);
        }
    }

    VastPlayerListener createVastRequest(AdRequest3 adRequest) {
        return new VastPlayerListener(adRequest, this, "", 0L, null);
    }

    MraidUrlRequest<AdRequest3> createLoader(AdRequest3 adRequest, String url) {
        return new MraidUrlRequest<AdRequest3>(this, adRequest, url);
    }

    VASTPlayer createPlayer(Activity activity, AdRequest3 adRequest) {
        // Also assigns the field before returning it.
        vastPlayer = new VASTPlayer(activity);
        vastPlayer.setPrecache(true);
        vastPlayer.setMaxDuration(AdCallbackManager.maxVideoDuration);
        vastPlayer.setDisableLongVideo(AdCallbackManager.disableLongVideo);
        // Close time 0 and the companion layout are fixed here; VastXmlAdapter instead takes the
        // companion flag from the parsed response.
        vastPlayer.setCloseTime(0);
        vastPlayer.setUseLayoutInCompanion(true);
        String segment = String.valueOf(adRequest.getSegmentId());
        PlacementInfo placementInfo = AdCallbackManager.getManager().getPlacement();
        // Without a current placement an empty placement string is sent; the segment is always the
        // request's segment id as text.
        String placement = placementInfo != null ? String.valueOf(placementInfo.getId()) : "";
        vastPlayer.setSegmentAndPlacement(segment, placement);

        return vastPlayer;
    }

    @Override
    public void onProgress(int seconds) {
        super.onProgress(seconds);
        // The progress URLs are sent once per loaded response, on the first tick; a null list is
        // skipped, but null entries are not.
        if (!progressTracked && vastAd.getProgressUrls() != null) {
            progressTracked = true;
            for (String url : vastAd.getProgressUrls()) {
                TrackerUtils.sendTracking(url, TrackerConfig.DEFAULT);
            }
        }
    }

    @Override
    public void onVideoCompleted() {
        super.onVideoCompleted();

        // Unlike progress, completion URLs are sent on every completion call, and null entries are
        // skipped.
        if (vastAd.getCompleteUrls() != null) {
            for (String url : vastAd.getCompleteUrls()) {
                if (url != null) {
                    TrackerUtils.sendTracking(url, TrackerConfig.DEFAULT);
                }
            }
        }
    }
}
