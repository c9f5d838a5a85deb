/*
 * Loads a VAST ad from an XML URL in the ad unit data and plays it as a non-rewarded video. A
 * missing or blank URL fails as an incorrect ad unit. Otherwise an XmlNetworkLoader fetches the
 * XML and calls onXmlLoadFailed or onXmlLoaded. onXmlLoaded stores the VAST data and the XML as ad
 * data and preloads them into a new player on the current activity. show plays only when the
 * player's file check passes.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.networks.MraidNetwork2;
import com.appodeal.ads.networks.loader.XmlNetworkLoader;
import com.appodeal.ads.placement.PlacementInfo;
import com.appodeal.ads.utils.VastData;

import org.nexage.sourcekit.util.Video;
import org.nexage.sourcekit.vast.VASTPlayer;

public class VastXmlAdapter extends AdAdapter<MraidNetwork2> implements XmlNetworkLoader.XmlNetworkLoadListener<AdRequest3> {

    private VASTPlayer vastPlayer;
    private boolean autoClose;
    private VastPlayerListener vastRequest;

    public VastXmlAdapter(MraidNetwork2 network) {
        super(network);
    }

    XmlNetworkLoader<AdRequest3> createXmlLoader(AdRequest3 adRequest, String url) {
        return new XmlNetworkLoader<AdRequest3>(this, adRequest, url);
    }

    /**
     * The XML URL is set on the player only when non-null, and the companion layout flag comes
     * from the parsed VAST data.
     */
    VASTPlayer createPlayer(Activity activity, AdRequest3 adRequest, String url, boolean isCompanionClickable) {
        vastPlayer = new VASTPlayer(activity);
        vastPlayer.setPrecache(true);
        if (url != null) {
            vastPlayer.setXmlUrl(url);
        }

        vastPlayer.setMaxDuration(AdCallbackManager.maxVideoDuration);

        vastPlayer.setDisableLongVideo(AdCallbackManager.disableLongVideo);
        vastPlayer.setCloseTime(0);
        vastPlayer.setUseLayoutInCompanion(isCompanionClickable);
        String segment = String.valueOf(adRequest.getSegmentId());
        PlacementInfo placementInfo = AdCallbackManager.getManager().getPlacement();
        String placement = placementInfo != null ? String.valueOf(placementInfo.getId()) : "";
        vastPlayer.setSegmentAndPlacement(segment, placement);

        return vastPlayer;
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // vastPlayer exists only after onXmlLoaded has run, so show needs a completed load.
        if (vastPlayer.checkFile()) {
            vastPlayer.play(activity, Video.Type.NON_REWARDED, autoClose, vastRequest);
        } else {
            AdCallbackManager.getCallbacks().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) {
        // optString without a default returns an empty string for a missing key, so the empty
        // check catches that case.
        String xmlUrl = getAdUnitData().optString("vast_url");
        autoClose = getAdUnitData().optBoolean("video_auto_close", false);
        // A single space also counts as blank, but other whitespace such as two spaces passes and
        // starts a load.
        if (xmlUrl == null || xmlUrl.isEmpty() || xmlUrl.equals(" ")) {
            AdCallbackManager.getCallbacks().onAdLoadError(adRequest, this, AdErrorType.IncorrectAdunit);
        } else {
            vastRequest = createVastRequest(adRequest);
            createXmlLoader(adRequest, xmlUrl).start();
        }
    }

    @Override
    public void onXmlLoadFailed(AdRequest3 adRequest) {
        AdCallbackManager.getCallbacks().onAdLoadFailed(adRequest, this);
    }

    @Override
    public void onXmlLoaded(AdRequest3 adRequest, VastData vastAd, String xmlUrl) {
        try {
            // Any exception here, including from the player setup, is reported as an internal load
            // error.
            setVastData(vastAd);
            setAdData(vastAd.getXmlContent());

            vastPlayer = createPlayer(Appodeal.currentActivity, adRequest, xmlUrl, vastAd.useLayoutInCompanion());
            vastPlayer.loadVideoWithData(getAdData(), vastRequest);
        } catch (Exception ex) {
            Appodeal.logException(ex);
            AdCallbackManager.getCallbacks().onAdLoadError(adRequest, this, AdErrorType.InternalError);
        }
    }

    VastPlayerListener createVastRequest(AdRequest3 adRequest) {
        // Built once per load and shared by the player's data load and by show.
        return new VastPlayerListener(adRequest, this, "", 0L, null);
    }
}
