/*
 * Loads and plays a rewarded VAST video. load checks vast_url and starts an XmlNetworkLoader with
 * this adapter as its listener. The loader calls back loadVideo with parsed VastData, or
 * notifyFailed. loadVideo stores the VAST data, builds a precaching VASTPlayer on the current
 * activity and loads the XML into it with the VastPlayerListener made in load. show then plays the
 * cached file. The callback must exist before loadVideo runs, and show needs the player that
 * loadVideo built.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.placements.PlacementInfo;
import com.appodeal.ads.networks.MraidNetwork2;
import com.appodeal.ads.networks.requests.XmlNetworkLoader;
import com.appodeal.ads.utils.VastData;

import org.nexage.sourcekit.util.Video;
import org.nexage.sourcekit.vast.VASTPlayer;

public class VastRewardedVideoAd extends AdAdapter<MraidNetwork2> implements XmlNetworkLoader.XmlNetworkLoadListener<AdRequest3> {

    private VastPlayerListener callback;

    private VASTPlayer player;

    private boolean autoClose;

    public VastRewardedVideoAd(MraidNetwork2 network) {
        super(network);
    }

    // -------------------------------------
    // Lifecycle
    // -------------------------------------

    @Override
    public void show(Activity activity, AdRequest3 ad) {
        // show relies on loadVideo having built player; checkFile decides whether the precached
        // file can be played.
        if (player.checkFile()) {
            player.play(activity, Video.Type.REWARDED, autoClose, callback);
        } else {
            AdManager.getCallback().notifyShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 ad, int location) {
        String url = getJsonData().optString("vast_url");
        autoClose = getJsonData().optBoolean("video_auto_close", false);
        // An absent, empty or single-space URL fails the load with IncorrectAdunit, and no request
        // is started.
        if (url != null && !url.isEmpty() && !url.equals(" ")) {
            // The callback is created before the request starts because loadVideo hands it to the
            // player.
            callback = createCallback(ad);
            createRequest(ad, url).start();
        } else {
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.IncorrectAdunit);
        }
    }

    // -------------------------------------
    // VAST loading
    // -------------------------------------

    @Override
    public void notifyFailed(AdRequest3 adRequest) {
        AdManager.getCallback().notifyLoadFailed(adRequest, VastRewardedVideoAd.this);
    }

    @Override
    public void loadVideo(AdRequest3 adRequest, VastData vastData, String domain) {
        // Any exception from storing the data, building the player or loading the XML is logged
        // and reported as InternalError.
        try {
            setVastData(vastData);
            setVastXml(vastData.getVast());
            // The player is built on Appodeal.currentActivity, not on the activity given to load.
            player = createPlayer(Appodeal.currentActivity, adRequest, domain, vastData.isUseLayoutInCompanion());
            player.loadVideoWithData(getVastXml(), this.callback);
        } catch (Exception e) {
            Appodeal.logError(e);
            AdManager.getCallback().notifyFailed(adRequest, VastRewardedVideoAd.this, AdErrorType.InternalError);
        }
    }

    VastPlayerListener createCallback(AdRequest3 adRequest) {
        return new VastPlayerListener(adRequest, this, "", 0, null);
    }

    XmlNetworkLoader<AdRequest3> createRequest(AdRequest3 adRequest, String url) {
        return new XmlNetworkLoader<>(this, adRequest, url);
    }

    /**
     * Sets the player field as well as returning it. Duration limits come from AdManager and close
     * time is 0. The segment ID and placement ID are passed as strings, for example segment 3 and
     * placement 7 give "3" and "7". When the session has no placement, an empty placement ID is
     * passed.
     */
    VASTPlayer createPlayer(Activity activity, AdRequest3 adRequest, String domain, boolean useLayoutInCompanion) {
        player = new VASTPlayer(activity);
        player.setPrecache(true);
        if (domain != null) {
            player.setXmlUrl(domain);
        }
        player.setMaxDuration(AdManager.maxVideoDuration);
        player.setDisableLongVideo(AdManager.disableLongVideo);
        player.setCloseTime(0);
        player.setUseLayoutInCompanion(useLayoutInCompanion);
        String segmentId = String.valueOf(adRequest.getSegmentId());
        PlacementInfo placementInfo = AdManager.getSession().getPlacement();
        String placementId = (placementInfo != null) ? String.valueOf(placementInfo.getId()) : "";
        player.setSegmentAndPlacement(segmentId, placementId);
        return player;
    }

}
