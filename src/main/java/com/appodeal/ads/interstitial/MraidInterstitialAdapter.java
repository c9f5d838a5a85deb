/*
 * Loads MRAID interstitials from a URL. load reads "url", "base_url" and "speed_limit" from the
 * unit's JSON and starts an HtmlNetworkLoader, whose onLoaded builds the MRAID interstitial from
 * the fetched HTML. show only starts the interstitial activity, which then calls showInActivity to
 * attach and display the view built earlier; destroy releases it.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MraidNetwork;
import com.appodeal.ads.networks.loaders.HtmlNetworkLoader;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidInterstitialAdapter extends InterstitialNetworkAd<MraidNetwork> implements HtmlNetworkLoader.HtmlNetworkLoadListener<InterstitialAdRequest> {
    private InterstitialActivity activity;
    private MRAIDInterstitial mraidInterstitial;
    String baseUrl;

    public MraidInterstitialAdapter(MraidNetwork network) {
        super(network);
    }

    HtmlNetworkLoader<InterstitialAdRequest> createLoader(Activity activity, InterstitialAdRequest adRequest, String url, int speedLimit) {
        return new HtmlNetworkLoader<>(activity, this, adRequest, url, speedLimit);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest adRequest) {
        TrackerUtils.startInterstitialActivity(activity);
    }

    @Override
    public void load(Activity activity, InterstitialAdRequest adRequest, int requestedAdType) throws JSONException {
        baseUrl = getJsonData().optString("base_url", null);
        // Cleared so a view from an earlier load is not shown for this one.
        mraidInterstitial = null;
        // getString throws JSONException when "url" is missing, and load passes it to its caller.
        String url = getJsonData().getString("url");
        // speed_limit defaults to 100. The value -1 allows loading only on a fast connection, so
        // on a slow one load ends as Canceled and no loader is started.
        int speedLimit = getJsonData().optInt("speed_limit", 100);

        if (speedLimit == -1 && !TrackerUtils.getConnectionInfo(activity).isFastConnection) {
            InterstitialController.getEventHandler().onAdLoadFailed(adRequest, this, AdErrorType.Canceled);
        } else {
            HtmlNetworkLoader<InterstitialAdRequest> loader = createLoader(activity, adRequest, url, speedLimit);
            loader.start();
        }
    }

    @Override
    protected void destroy(Context context) {
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
            mraidInterstitial = null;
        }
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public void showInActivity(InterstitialActivity interstitialActivity, InterstitialAdRequest adRequest) {
        activity = interstitialActivity;
        // The interstitial handed over here is the one onLoaded built; the activity is stored
        // first so getActivity returns it while shown.
        interstitialActivity.setMraidInterstitial(mraidInterstitial);
        ActivityHelper.setup(activity);
        mraidInterstitial.show(activity);
        InterstitialController.getEventHandler().onAdShown(adRequest, this);
    }

    @Override
    public void onLoadFailed(InterstitialAdRequest adRequest) {
        InterstitialController.getEventHandler().onAdNoFill(adRequest, this);
    }

    @Override
    public void onLoaded(InterstitialAdRequest adRequest, String html) {
        try {
            setHtml(html);
            mraidInterstitial = createMraidInterstitial(Appodeal.currentActivity, adRequest, null, 0, 320, 480, false, baseUrl);

        } catch (Exception exception) {
            // A build failure is logged and reported as InternalError rather than thrown out of
            // the loader callback.
            Appodeal.logException(exception);
            InterstitialController.getEventHandler().onAdLoadFailed(adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }

}
