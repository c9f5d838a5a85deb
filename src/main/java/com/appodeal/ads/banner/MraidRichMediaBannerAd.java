/*
 * Loads a banner by fetching JSON from a configured URL, turning it into HTML markup, and
 * rendering that markup in an MRAID view. startLoading reads "url" and an optional "base_url" from
 * the ad's config and starts a NetworkRequest with this object as its listener. handleResponse
 * parses the reply, checks markup and size, collects impression and click tracker URLs, and builds
 * and loads the MRAIDView. onShown and onClicked then fire those trackers, getView hands the view
 * to the banner container, and releaseResources destroys it. The static MraidNetwork2.cookie is
 * taken from the first response that carries one and passed into every request created afterwards.
 */
package com.appodeal.ads.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidNetwork2;
import com.appodeal.ads.networks.requests.NetworkRequest;
import com.appodeal.ads.utils.TrackerConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidRichMediaBannerAd extends BaseAd<MraidNetwork2> implements NetworkRequest.RequestListener<BannerRequest> {
    
    private MRAIDView mraidView;
    private ArrayList<String> impressionTrackers;
    private ArrayList<String> clickTrackers;
    String baseUrl;
    
    public MraidRichMediaBannerAd(MraidNetwork2 network) {
        super(network);
    }

    /**
     * MraidNetwork2.cookie is read each time a request is built, so only requests created after a
     * cookie-bearing response carry a non-null cookie.
     */
    NetworkRequest<BannerRequest> createRequest(BannerRequest request, String url) {
        return new NetworkRequest<>(this, request, url, MraidNetwork2.cookie);
    }
    
    @Override
    public void startLoading(Activity activity, BannerRequest request, int requestId) throws JSONException {
        // getString throws JSONException when "url" is missing, and it propagates out of
        // startLoading; optString with a null default leaves baseUrl null when "base_url" is
        // absent.
        String url = getJsonData().getString("url");
        baseUrl = getJsonData().optString("base_url", null);
        
        NetworkRequest<BannerRequest> networkRequest = createRequest(request, url);
        networkRequest.start();
    }

    @Override
    protected void releaseResources(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void notifyLoadFailed(BannerRequest adRequest) {
        BannerController.getInstance().onAdFailedToLoad(adRequest, this);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void handleResponse(BannerRequest adRequest, Pair<String, String> response) {
        try {
            // Only the first non-null cookie is stored and later responses never replace it; the
            // field is static, so the rich-media interstitial shares it too.
            if (MraidNetwork2.cookie == null && response.second != null) {
                MraidNetwork2.cookie = response.second;
            }
            
            // Both lists are rebuilt on every response, so a reload never keeps trackers from an
            // earlier reply.
            impressionTrackers = new ArrayList<>();
            clickTrackers = new ArrayList<>();
            
            final int width;
            // Starts as an empty object so that the tracker lookups below have a target even when
            // neither branch replaces it.
            JSONObject richMedia = new JSONObject();
            JSONObject json = new JSONObject(response.first);
            
            // the height is kept in the inherited field
            if (json.has("richmedia")) {
                richMedia = json.getJSONObject("richmedia");
                JSONObject mediaData = richMedia.getJSONObject("mediadata");
                setMarkup(mediaData.getString("content").trim());
                width = mediaData.getInt("w");
                height = mediaData.getInt("h");
            } else if (json.has("image")) {
                richMedia = json.getJSONObject("image");

                JSONObject img = richMedia.getJSONObject("img");
                width = img.getInt("w");
                height = img.getInt("h");

                // For "image" the markup is a script that document.writes a link to ctaurl,
                // opening in a new window, around an img of the declared size; with w=320 and h=50
                // the tag reads width="320" height="50". %d formats with the default locale, hence
                // the lint suppression.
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
                // With neither key present, no markup is set here and the inherited height is left
                // as it was. If hasValidMarkup still passes, getJSONArray on the empty richMedia
                // throws, and the catch reports InternalError.
                width = 0;
            }
            
            // Example: if getMaxWidth() returns 320, a 728-wide creative is rejected here as
            // IncorrectCreative before any tracker is read or view is built.
            if (!hasValidMarkup() || width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
                BannerController.getInstance().onAdLoadError(adRequest, this, AdErrorType.IncorrectCreative);
                return;
            }

            // getJSONArray throws when either tracker array is missing, so a reply with valid
            // markup but no tracker arrays still ends as InternalError.
            JSONArray trackers = richMedia.getJSONArray("impressiontrackers");
            for (int i = 0; i < trackers.length(); i++) {
                impressionTrackers.add(trackers.getString(i));
            }
            
            trackers = richMedia.getJSONArray("clicktrackers");
            for (int i = 0; i < trackers.length(); i++) {
                clickTrackers.add(trackers.getString(i));
            }
            
            // The view is built from the application context, not the activity, with the parsed
            // size and the optional base URL.
            mraidView = createMraidView(Appodeal.appContext, adRequest, null, 0, width, height, true, baseUrl);
            mraidView.load();
        } catch (Exception e) {
            Appodeal.logException(e);
            BannerController.getInstance().onAdLoadError(adRequest, this, AdErrorType.InternalError);
        }
    }
    
    @Override
    public void onShown(int requestId) {
        super.onShown(requestId);
        // The null check covers a show that arrives before any response was handled, while the
        // lists are still null.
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
                // Click tracker entries are null-checked one by one, while impression entries are
                // sent without that check.
                if (trackerUrl != null) {
                    TrackerUtils.sendTracker(trackerUrl, TrackerConfig.DEFAULT);
                }
            }
        }
    }
    
    @Override
    public ViewGroup getView() {
        // Null until handleResponse has built the view, and again after releaseResources.
        return mraidView;
    }
    
}
