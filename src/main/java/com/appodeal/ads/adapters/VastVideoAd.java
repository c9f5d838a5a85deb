/*
 * Loads, plays and tracks a non-rewarded VAST video fetched through MraidUrlRequest. load reads
 * the url, remembers the auto-close flag, creates the player listener and starts the request. The
 * request calls back loadVideo with the response body, or notifyFailed. loadVideo rejects blocked
 * responses, parses the rest into a UrlAdResponse, resets progress tracking and loads the VAST XML
 * into a fresh precaching player, which show then plays. trackProgress and trackFinish send the
 * response's own tracker URLs after the base tracking.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidUrlNetwork;
import com.appodeal.ads.networks.requests.MraidUrlRequest;
import com.appodeal.ads.utils.TrackerConfig;

import org.json.JSONException;
import org.nexage.sourcekit.util.Video;
import org.nexage.sourcekit.vast.VASTPlayer;

public class VastVideoAd extends AdAdapter<MraidUrlNetwork> implements MraidUrlRequest.MraidUrlListener<AdRequest3> {

    private VastPlayerListener callback;
    private MraidUrlNetwork.UrlAdResponse adData;
    private VASTPlayer player;

    private boolean autoClose;
    private boolean progressTracked;

    public VastVideoAd(MraidUrlNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 ad) {
        // show relies on loadVideo having built player; checkFile decides whether the precached
        // file can be played.
        if (player.checkFile()) {
            player.play(activity, Video.Type.NON_REWARDED, autoClose, callback);
        } else {
            AdManager.getCallback().notifyShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 ad, int location) throws JSONException {
        // url is required: a missing key throws JSONException before any request starts.
        String data = getJsonData().getString("url");
        autoClose = getJsonData().optBoolean("video_auto_close", false);
        callback = createCallback(ad);
        createRequest(ad, data).start();
    }

    @Override
    public void notifyFailed(AdRequest3 adRequest) {
        AdManager.getCallback().notifyLoadFailed(adRequest, VastVideoAd.this);
    }

    @Override
    public void loadVideo(AdRequest3 adRequest, String result) {
        try {
            // A blocked response fails the load and is not parsed.
            if (getNetwork().isBlocked(result)) {
                AdManager.getCallback().notifyLoadFailed(adRequest, VastVideoAd.this);
                return;
            }
            adData = new MraidUrlNetwork.UrlAdResponse(result);
            // Reset for each response, so a new load's progress URLs are sent again.
            progressTracked = false;
            setVastXml(adData.getVastData());

            // The player is built on Appodeal.currentActivity, not on the activity given to load.
            player = createPlayer(Appodeal.currentActivity, adRequest);
            player.loadVideoWithData(getVastXml(), this.callback);
        } catch (Exception e) {
            Appodeal.logError(e);
            AdManager.getCallback().notifyFailed(adRequest, VastVideoAd.this, AdErrorType.InternalError);
        }
    }

    VastPlayerListener createCallback(AdRequest3 adRequest) {
        return new VastPlayerListener(adRequest, this, "", 0, null);
    }

    MraidUrlRequest<AdRequest3> createRequest(AdRequest3 adRequest, String data) {
        return new MraidUrlRequest<>(this, adRequest, data);
    }

    /**
     * Sets the player field as well as returning it. Unlike the rewarded adapter, it always uses
     * the companion layout and passes the session's placement name as the placement.
     */
    VASTPlayer createPlayer(Activity activity, AdRequest3 adRequest) {
        player = new VASTPlayer(activity);
        player.setPrecache(true);
        player.setMaxDuration(AdManager.maxVideoDuration);
        player.setDisableLongVideo(AdManager.disableLongVideo);
        player.setCloseTime(0);
        player.setUseLayoutInCompanion(true);
        String segmentId = String.valueOf(adRequest.getSegmentId());
        String placementId = AdManager.getSession().getPlacementName();
        player.setSegmentAndPlacement(segmentId, placementId);
        return player;
    }

    // -------------------------------------
    // Video trackers
    // -------------------------------------

    @Override
    public void trackProgress(int percent) {
        super.trackProgress(percent);
        // Tracker lists may be null; progress URLs are tracked once per loaded response, without
        // a per-entry null check, unlike finish URLs.
        if (!progressTracked && adData.getProgressUrls() != null) {
            // The flag is set before the loop, so calls at 25, 50 and 75 percent send the progress
            // URLs only on the first call.
            progressTracked = true;
            for (String trackerUrl : adData.getProgressUrls()) {
                TrackerUtils.track(trackerUrl, TrackerConfig.DEFAULT);
            }
        }
    }

    @Override
    public void trackFinish() {
        super.trackFinish();
        // Finish URLs are sent on every trackFinish call, and null entries are skipped.
        if (adData.getFinishUrls() != null) {
            for (String trackerUrl : adData.getFinishUrls()) {
                if (trackerUrl != null) {
                    TrackerUtils.track(trackerUrl, TrackerConfig.DEFAULT);
                }
            }
        }
    }

}
