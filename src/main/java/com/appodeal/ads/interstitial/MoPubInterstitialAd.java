/*
 * Loads and shows a MoPub interstitial, first initializing the MoPub SDK when it isn't yet. load
 * rejects devices below Jelly Bean, reads "mopub_key", and either loads straight away or defers
 * loading to the SDK's initialization callback. loadInterstitial attaches a MoPubListener, applies
 * network configuration and optional user keywords, then loads. show may wait for the network's
 * prepareBeforeShow before calling showIfReady, which raises isShowPending so that the lifecycle
 * callback registered in the constructor passes the next created activity to the network.
 * releaseResources unregisters that callback and destroys the interstitial.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.UserSettings;
import com.appodeal.ads.networks.MoPubNetwork;
import com.appodeal.ads.utils.ActivityLifecycleAdapter;
import com.appodeal.ads.utils.LifecycleHelper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubInterstitial;

import org.json.JSONException;

public class MoPubInterstitialAd extends InterstitialNetworkAd<MoPubNetwork> {

    private MoPubInterstitial moPubInterstitial;
    /**
     * Raised just before show(); the lifecycle callback clears it on the next onActivityCreated,
     * so each show attaches at most one activity.
     */
    private boolean isShowPending = false;

    /**
     * Registered from the constructor until releaseResources; it runs for every activity created
     * meanwhile but acts only while a show is pending.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (isShowPending) {
                isShowPending = false;
                // The newly created activity is passed to the network together with the current
                // interstitial.
                getNetwork().attachActivity(activity, moPubInterstitial);
            }
        }
    };

    public MoPubInterstitialAd(MoPubNetwork network) {
        super(network);
        LifecycleHelper.Ad.register(lifecycleCallbacks);
    }

    private void loadInterstitial(Activity activity, String key, AdRequest2 adRequest) {
        moPubInterstitial = new MoPubInterstitial(activity, key);
        moPubInterstitial.setInterstitialAdListener(new MoPubListener(adRequest, this));

        // Network configuration is applied after the listener is set and before load.
        getNetwork().configureInterstitial(moPubInterstitial);

        UserSettings userSettings = ConsentManager.getUserSettings(activity);
        // Keywords are sent only when user data isn't restricted and consent settings exist; a
        // null keyword string is skipped.
        if (!GlobalSettings.userDataRestricted && userSettings != null) {
            String keywords = userSettings.getKeywords();
            if (keywords != null) {
                moPubInterstitial.setKeywords(keywords);
            }
        }

        moPubInterstitial.load();
    }

    private void showIfReady() {
        if (moPubInterstitial != null && moPubInterstitial.isReady()) {
            // The flag is set before show() so it is already raised when the ad's activity is
            // created.
            isShowPending = true;
            moPubInterstitial.show();
        } else {
            // A missing or not-ready interstitial marks the show as failed instead of throwing.
            InterstitialController.getInstance().setShowFailed(true);
        }
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        MoPubNetwork network = getNetwork();
        if (network.shouldPrepareBeforeShow()) {
            network.prepareBeforeShow(activity, new MoPubNetwork.MoPubShowCallback() {
                @Override
                public void onReady() {
                    showIfReady();
                }
            });
        } else {
            showIfReady();
        }
    }

    @Override
    public void load(final Activity activity, final AdRequest2 adRequest, int requestId) throws JSONException {
        // Below API 16 the load fails at once with InternalError, before the key is even read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            InterstitialController.getInstance().onAdLoadError(adRequest, this, AdErrorType.InternalError);
            return;
        }

        // A missing key throws JSONException out of load before any SDK call.
        final String key = getJsonData().getString("mopub_key");

        if (!MoPub.isSdkInitialized()) {
            // The parameters are final so the initialization callback can capture them and run the
            // load once the SDK is ready.
            getNetwork().initialize(activity, key, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    loadInterstitial(activity, key, adRequest);
                }
            });
        } else {
            loadInterstitial(activity, key, adRequest);
        }
    }

    @Override
    protected void releaseResources(Context context) {
        // Unregistering first means a pending show can no longer attach an activity after release.
        LifecycleHelper.Ad.unregister(lifecycleCallbacks);
        if (moPubInterstitial != null) {
            moPubInterstitial.setInterstitialAdListener(null);
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }
    }
}
