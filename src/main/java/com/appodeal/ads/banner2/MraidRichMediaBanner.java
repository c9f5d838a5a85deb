/*
 * Loads an MREC from a JSON ad response and renders it in an MRAIDView. load runs a NetworkRequest
 * for the configured url, passing MraidNetwork2.cachedHeader. loadCreative stores the first
 * returned header in that static field and reads either a rich-media object, whose content is used
 * as is, or an image object, which it turns into a linked 300x250 image script. It also collects
 * the object's impression and click tracker URLs, and any other response shape fails with
 * IncorrectCreative. The trackers are fired on the tracker executor when the ad is shown or
 * clicked.
 */
package com.appodeal.ads.banner2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.MrecEvents;
import com.appodeal.ads.MrecAdUnit;
import com.appodeal.ads.MrecAdObject;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.utils.TrackerConfig;
import com.appodeal.ads.networks.MraidNetwork2;
import com.appodeal.ads.networks.requests.NetworkRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDView;

public class MraidRichMediaBanner extends MrecAdUnit<MraidNetwork2> implements NetworkRequest.RequestListener<MrecAdObject> {
    String baseUrl;
    private MRAIDView mraidView;
    /**
     * Rebuilt on each loadCreative call and null before the first one; onShown and onClicked check
     * for null.
     */
    private ArrayList<String> impressionTrackers;
    private ArrayList<String> clickTrackers;

    public MraidRichMediaBanner(MraidNetwork2 network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        // Fetching the view also shows it. It returns null when nothing has loaded or after
        // destroy.
        if (mraidView != null) {
            mraidView.show();
        }
        return mraidView;
    }

    @Override
    public void load(final Activity activity, MrecAdObject adObject, int requestType) throws JSONException {
        baseUrl = getParams().optString("base_url", null);
        createRequest(adObject, getParams().getString("url")).execute();
    }

    NetworkRequest<MrecAdObject> createRequest(MrecAdObject adObject, String url) {
        // Passes the static cachedHeader, which is null until some response has supplied one.
        return new NetworkRequest<>(this, adObject, url, MraidNetwork2.cachedHeader);
    }

    @Override
    protected void destroy(Context context) {
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void notifyLoaded(MrecAdObject adObject) {
        // Called through the request listener and reports the ad object as no fill.
        MrecEvents.getInstance().onNoFill(adObject, this);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void loadCreative(MrecAdObject adObject, Pair<String, String> response) {
        try {
            // Only the first non-null header is kept, and it is shared by all instances through
            // the static field.
            if (MraidNetwork2.cachedHeader == null && response.second != null) {
                MraidNetwork2.cachedHeader = response.second;
            }
            impressionTrackers = new ArrayList<>();
            clickTrackers = new ArrayList<>();
            // response.first is the body. Unparsable JSON goes to the catch block and fails with
            // InternalError.
            JSONObject jsonObject = new JSONObject(response.first);
            JSONObject jsonResponse = new JSONObject();
            String mediaData;

            // richmedia takes precedence when both keys are present.
            if (jsonObject.has("richmedia")) {
                jsonResponse = jsonObject.getJSONObject("richmedia");
                mediaData = jsonResponse.getJSONObject("mediadata").getString("content").trim();
                setCreative(mediaData);
            } else if (jsonObject.has("image")) {
                jsonResponse = jsonObject.getJSONObject("image");
                JSONObject img = jsonResponse.getJSONObject("img");
                // Example: ctaurl "X" and url "Y" produce a script that writes a link to X
                // wrapping a 300x250 image loaded from Y.
                mediaData = String.format("<script type='text/javascript'>document.write('<a href=\"%s\" target=\"_blank\"><img width=\"300\" height=\"250\" style=\"border-style: none\" src=\"%s\"/></a>');</script>", img.getString("ctaurl"), img.getString("url"));
                setCreative(mediaData);
            } else {
                MrecEvents.getInstance().onLoadFailed(adObject, this, AdErrorType.IncorrectCreative);
                return;
            }

            // Both tracker arrays are required. If either is missing, getJSONArray throws and the
            // load fails with InternalError, even though setCreative has already run.
            JSONArray imp_trackers = jsonResponse.getJSONArray("impressiontrackers");
            for (int i = 0; i < imp_trackers.length(); i++) {
                impressionTrackers.add(imp_trackers.getString(i));
            }

            JSONArray click_trackers = jsonResponse.getJSONArray("clicktrackers");
            for (int i = 0; i < click_trackers.length(); i++) {
                clickTrackers.add(click_trackers.getString(i));
            }

            // The view is created at 300 by 250 in the current activity.
            mraidView = createMraidView(Appodeal.currentActivity, adObject, null, 0, 300, 250, true, baseUrl);
            mraidView.load();

        } catch (Exception exception) {
            Appodeal.logException(exception);
            MrecEvents.getInstance().onLoadFailed(adObject, this, AdErrorType.InternalError);
        }
    }

    @Override
    public void onShown(int adHeight) {
        super.onShown(adHeight);
        if (impressionTrackers != null) {
            for (String impressionCallback : impressionTrackers) {
                TrackerUtils.sendTrackingRequest(impressionCallback, TrackerConfig.executor);
            }
        }
    }

    @Override
    public void onClicked() {
        super.onClicked();
        if (clickTrackers != null) {
            for (String clickCallback : clickTrackers) {
                if (clickCallback != null) {
                    TrackerUtils.sendTrackingRequest(clickCallback, TrackerConfig.executor);
                }
            }
        }
    }
}
