/*
 * Fetches JSON describing a rich-media or image ad, turns it into HTML markup, and builds an MRAID
 * interstitial that is shown inside an InterstitialActivity. load reads "url" and an optional
 * "base_url", clears any earlier interstitial, and starts a NetworkRequest with this object as
 * listener. handleResponse stores the shared cookie, parses markup, size and tracker arrays, and
 * creates the interstitial. show(Activity) only launches the interstitial activity;
 * show(InterstitialActivity) later binds and shows the interstitial and reports the impression.
 * onShown and onClicked fire the stored tracker URLs.
 */
package com.appodeal.ads.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidNetwork2;
import com.appodeal.ads.networks.requests.NetworkRequest;
import com.appodeal.ads.utils.TrackerConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidRichMediaInterstitialAd extends InterstitialNetworkAd<MraidNetwork2> implements NetworkRequest.RequestListener<AdRequest2> {
    
    private InterstitialActivity activity;
    private MRAIDInterstitial mraidInterstitial;
    private ArrayList<String> impressionTrackers;
    private ArrayList<String> clickTrackers;
    String baseUrl;
    
    public MraidRichMediaInterstitialAd(MraidNetwork2 network) {
        super(network);
    }

    NetworkRequest<AdRequest2> createRequest(AdRequest2 adRequest, String url) {
        // MraidNetwork2.cookie is read when each request is built, so it is null until some
        // response has supplied one.
        return new NetworkRequest<>(this, adRequest, url, MraidNetwork2.cookie);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        TrackerUtils.launchInterstitialActivity(activity);
    }

    @Override
    public void load(final Activity activity, final AdRequest2 adRequest, final int requestId) throws JSONException {
        // A missing "url" throws JSONException out of load; a missing "base_url" leaves baseUrl
        // null.
        String url = getJsonData().getString("url");
        baseUrl = getJsonData().optString("base_url", null);
        // Cleared before fetching so that a failed response leaves nothing to show from a previous
        // load.
        mraidInterstitial = null;

        NetworkRequest<AdRequest2> networkRequest = createRequest(adRequest, url);
        networkRequest.start();
    }

    @Override
    protected void releaseResources(Context context) {
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
            mraidInterstitial = null;
        }
        if (activity != null) {
            // Dropping the activity makes getActivity return null after release.
            activity = null;
        }
    }



    @Override
    public void show(InterstitialActivity interstitialActivity, AdRequest2 adRequest) {
        activity = interstitialActivity;
        // mraidInterstitial is dereferenced here, so handleResponse must have built it first.
        activity.setMraidInterstitial(mraidInterstitial);
        ActivityHelper.setupActivity(interstitialActivity);
        mraidInterstitial.show(interstitialActivity);
        // The impression is reported immediately after show is called, not from an MRAID callback.
        InterstitialController.getInstance().onAdShown(adRequest, this);
    }

    @Override
    public void notifyLoadFailed(AdRequest2 adRequest) {
        InterstitialController.getInstance().onAdFailedToLoad(adRequest, this);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void handleResponse(AdRequest2 adRequest, Pair<String, String> response) {
        try {
            // Only the first non-null cookie is kept; the static field is shared with the
            // rich-media banner.
            if (MraidNetwork2.cookie == null && response.second != null) {
                MraidNetwork2.cookie = response.second;
            }
            
            // Fresh lists on every response, so trackers from an earlier reply never carry over.
            impressionTrackers = new ArrayList<>();
            clickTrackers = new ArrayList<>();
            
            // Both sizes start at 0 and are replaced in either branch; no maximum size is checked,
            // so any values from the response go to the interstitial.
            int width = 0, height = 0;
            JSONObject json = new JSONObject(response.first);
            JSONObject richMedia = new JSONObject();
            
            if (json.has("richmedia")) {
                richMedia = json.getJSONObject("richmedia");

                JSONObject mediaData = richMedia.getJSONObject("mediadata");
                // The "content" markup is trimmed; a missing "w" or "h" throws and ends as
                // InternalError.
                setMarkup(mediaData.getString("content").trim());
                width = mediaData.getInt("w");
                height = mediaData.getInt("h");
            } else if (json.has("image")) {
                richMedia = json.getJSONObject("image");

                JSONObject img = richMedia.getJSONObject("img");
                width = img.getInt("w");
                height = img.getInt("h");

                // The image is wrapped in a script that document.writes a link to ctaurl, opening
                // in a new window, around an img; with w=320 and h=480 the tag reads width="320"
                // height="480". %d uses the default locale, hence the lint suppression.
                String wrappedImage = String.format("<script type='text/javascript'>document.write("
                                + "'<a href=\"%s\" target=\"_blank\">"
                                + "<img width=\"%d\" height=\"%d\" style=\"border-style: none\" src=\"%s\"/"
                                + "></a>');</script>",
                        img.getString("ctaurl"),
                        width,
                        height,
                        img.getString("url"));
                setMarkup(wrappedImage);
            } else {
                // A reply with neither key is IncorrectCreative and returns before any tracker is
                // read.
                InterstitialController.getInstance().onAdLoadError(adRequest, this, AdErrorType.IncorrectCreative);
                return;
            }
            
            // getJSONArray throws when an array is missing, so both "impressiontrackers" and
            // "clicktrackers" are required or the load ends as InternalError.
            JSONArray trackers = richMedia.getJSONArray("impressiontrackers");
            
            for (int i = 0; i < trackers.length(); i++) {
                impressionTrackers.add(trackers.getString(i));
            }
            
            trackers = richMedia.getJSONArray("clicktrackers");
            for (int i = 0; i < trackers.length(); i++) {
                clickTrackers.add(trackers.getString(i));
            }
            
            // The interstitial is created from the application context with the parsed size; its
            // show is called later from show(InterstitialActivity).
            mraidInterstitial = createMraidInterstitial(
                    Appodeal.appContext, adRequest, null, 0, width, height, true, baseUrl);
        } catch (Exception e) {
            // Malformed JSON or any missing field lands here and is logged and reported as
            // InternalError.
            Appodeal.logException(e);
            InterstitialController.getInstance().onAdLoadError(
                    adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onShown(int requestId) {
        super.onShown(requestId);
        // The null check covers a show before any response was handled.
        if (impressionTrackers != null) {
            for (String trackerUrl : impressionTrackers) {
                TrackerUtils.sendTracker(trackerUrl, TrackerConfig.DEFAULT);
            }
        }
    }

    @Override
    public void onClicked() {
        super.onClicked();
        if (clickTrackers != null) {
            for (String trackerUrl : clickTrackers) {
                // Click entries are null-checked one by one, while impression entries are not.
                if (trackerUrl != null) {
                    TrackerUtils.sendTracker(trackerUrl, TrackerConfig.DEFAULT);
                }
            }
        }
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }
}
