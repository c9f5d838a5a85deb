/*
 * Loads and shows MoPub interstitials or rewarded videos, chosen by the "type" field of the
 * adapter's JSON data, with interstitial as the default. load makes sure the MoPub SDK is
 * initialized before dispatching to loadInterstitial or loadRewardedVideo. show likewise waits for
 * network initialization before calling showByType. adType and mopubKey are set only by load, so
 * show must follow load. For interstitials, showByType sets waitingForActivity, and the lifecycle
 * callback registered in the constructor and unregistered in destroy hands the next created
 * activity and the interstitial to the network's showInterstitial.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.UserSettings;
import com.appodeal.ads.networks.MoPubNetwork;
import com.appodeal.ads.utils.ActivityLifecycleAdapter;
import com.appodeal.ads.utils.LifecycleHelper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import org.json.JSONException;

public class MoPubAdapter extends AdAdapter<MoPubNetwork> {

    MoPubInterstitial interstitial;
    String adType;
    private String mopubKey;
    /**
     * Set just before an interstitial is shown; the next onActivityCreated clears it, so
     * showInterstitial runs once per show.
     */
    private boolean waitingForActivity = false;
    private final Application.ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (waitingForActivity) {
                waitingForActivity = false;
                MoPubAdapter.this.getNetwork().showInterstitial(activity, interstitial);
            }
        }
    };

    public MoPubAdapter(MoPubNetwork network) {
        super(network);
        LifecycleHelper.Ad.register(activityCallbacks);
    }

    /**
     * An unknown type returns silently without a failure callback; a rewarded video or
     * interstitial that is not ready falls through to notifyShowFailed.
     */
    private void showByType() {
        // adType must already be set by load, because switching on a null String throws
        // NullPointerException.
        switch (adType) {
            case "rewarded":
                if (MoPubRewardedVideos.hasRewardedVideo(mopubKey)) {
                    MoPubRewardedVideos.showRewardedVideo(mopubKey);
                    return;
                }
                break;
            case "interstitial":
                if (interstitial != null && interstitial.isReady()) {
                    waitingForActivity = true;
                    interstitial.show();
                    return;
                }
                break;
            default:
                return;
        }

        AdManager.getCallback().notifyShowFailed(true);
    }

    /**
     * Starts loading by type; an unknown type fails the load with IncorrectAdunit.
     */
    private void loadByType(Activity activity, AdRequest3 ad) {
        switch (adType) {
            case "rewarded":
                MoPubAdapter.this.loadRewardedVideo(activity, ad);
                break;
            case "interstitial":
                MoPubAdapter.this.loadInterstitial(activity, ad);
                break;
            default:
                AdManager.getCallback().notifyFailed(ad, this, AdErrorType.IncorrectAdunit);
                break;
        }
    }

    @Override
    public void show(Activity activity, AdRequest3 ad) {
        MoPubNetwork adNetwork = getNetwork();
        // While the network still needs initialization, showing is deferred to the onInitialized
        // callback of ensureInitialized.
        if (adNetwork.needsInit()) {
            adNetwork.ensureInitialized(activity, new MoPubNetwork.MoPubShowCallback() {
                @Override
                public void onInitialized() {
                    showByType();
                }
            });
        } else {
            showByType();
        }
    }

    @Override
    public void load(final Activity activity, final AdRequest3 ad, int location) throws JSONException {
        // Devices below API level 16 fail the load with InternalError before any JSON is read.
        if (Build.VERSION.SDK_INT < 16) {
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.InternalError);
            return;
        }

        // mopub_key is required, since getString throws JSONException; type falls back to
        // interstitial.
        mopubKey = getJsonData().getString("mopub_key");
        adType = getJsonData().optString("type", "interstitial");

        // On first use, loading waits for onInitializationFinished; otherwise it starts at once.
        if (!MoPub.isSdkInitialized()) {
            getNetwork().initialize(activity, mopubKey, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    MoPubAdapter.this.loadByType(activity, ad);
                }
            });
        } else {
            // With the SDK already initialized, a rewarded load still passes the key to the
            // network's initialize, with no completion listener, before loading.
            if (adType.equals("rewarded")) {
                getNetwork().initialize(activity, mopubKey, null);
            }
            loadByType(activity, ad);
        }
    }

    @Override
    protected void destroy(Context context) {
        // Unregistering first keeps the lifecycle callback from showing an interstitial after
        // destroy.
        LifecycleHelper.Ad.unregister(activityCallbacks);
        if (interstitial != null) {
            // The listener is cleared before destroy so this request's listener gets no further
            // interstitial events.
            interstitial.setInterstitialAdListener(null);
            interstitial.destroy();
            interstitial = null;
        }
    }

    void loadInterstitial(Activity activity, AdRequest3 ad) {
        interstitial = new MoPubInterstitial(activity, mopubKey);
        interstitial.setInterstitialAdListener(new MoPubInterstitialAdListener(ad, this));

        getNetwork().configure(interstitial);

        // Keywords are attached only when settings are not restricted, user settings exist and
        // their keywords are non-null.
        UserSettings settings = ConsentManager.getUserSettings(activity);
        if (!GlobalSettings.restricted && settings != null) {
            String keywords = settings.getKeywords();
            if (keywords != null) {
                interstitial.setKeywords(keywords);
            }
        }
        interstitial.load();
    }

    void loadRewardedVideo(Activity activity, AdRequest3 ad) {
        MoPubRewardedVideoManager.RequestParameters requestParameters;
        if (GlobalSettings.restricted) {
            requestParameters = null;
        } else {
            UserSettings settings = ConsentManager.getUserSettings(activity);
            Location location = ConsentManager.getLocation(activity);
            // Parameters are built only when settings are unrestricted, both user settings and
            // location exist, and keywords are non-null; if any piece is missing, the video loads
            // with null parameters.
            if (settings == null || location == null) {
                requestParameters = null;
            } else {
                String keywords = settings.getKeywords();
                requestParameters = keywords != null ? new MoPubRewardedVideoManager.RequestParameters(keywords, null, location, null) : null;
            }
        }
        // If the network refuses to register the listener for this key, the load fails with
        // InternalError and no video is requested.
        if (getNetwork().registerRewardedListener(mopubKey, new MoPubRewardedListener(ad, this))) {
            MoPubRewardedVideos.loadRewardedVideo(mopubKey, requestParameters);
        } else {
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.InternalError);
        }
    }

}
