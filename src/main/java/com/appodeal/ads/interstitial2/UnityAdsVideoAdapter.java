/*
 * Loads and shows Unity Ads video for one zone. load needs Jelly Bean or later and a network that
 * is not disabled. It registers a UnityAdsVideoListener for the zone on the network object,
 * initializes the network, and reports a load at once if the zone is already ready. show reads the
 * zoneId field that load sets, so load must run first.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.AdType;
import com.appodeal.ads.networks.UnityAdsNetwork;
import com.unity3d.ads.UnityAds;

public class UnityAdsVideoAdapter extends AdAdapter<UnityAdsNetwork> {
    private String zoneId;

    public UnityAdsVideoAdapter(UnityAdsNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        if (UnityAds.isReady(zoneId)) {
            UnityAds.show(activity, zoneId);
        } else {
            AdCallbackManager.getInstance().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int adType) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && !getNetwork().isDisabled()) {
                String appId = getParams().getString("app_id");
                // A missing zone_id falls back to the fixed default zone name.
                zoneId = getParams().optString("zone_id", "defaultVideoAndPictureZone");
                UnityAdsNetwork unityAdsNetwork = getNetwork();
                unityAdsNetwork.setActivity(activity);
                // When addListener returns false, the network is not initialized and the load ends
                // with an internal error.
                if (unityAdsNetwork.addListener(zoneId, new UnityAdsVideoListener(adRequest, this))) {
                    unityAdsNetwork.initialize(activity, appId, AdType.VIDEO);
                    // Covers a zone that is already ready when load runs; otherwise the registered
                    // listener is left to report the result.
                    if (UnityAds.isReady(zoneId)) {
                        AdCallbackManager.getInstance().onLoaded(adRequest, this);
                    }
                } else {
                    AdCallbackManager.getInstance().onLoadError(adRequest, this, AdErrorType.InternalError);
                }
            } else {
                // An older platform version or a disabled network fails the load immediately,
                // without touching the SDK.
                AdCallbackManager.getInstance().onLoadError(adRequest, this, AdErrorType.InternalError);
            }
        } catch (Throwable throwable) {
            // Exceptions such as a JSONException for a missing app_id propagate unwrapped rather
            // than being reported as load errors.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
