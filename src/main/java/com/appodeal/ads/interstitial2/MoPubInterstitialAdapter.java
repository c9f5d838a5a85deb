/*
 * Loads and shows a MoPub interstitial. load rejects API levels below Jelly Bean; otherwise it
 * first initializes the MoPub SDK when needed, then builds the interstitial with a listener, the
 * network's configuration and, when targeting is allowed, user keywords. show may wait for the
 * network's preparation step, then shows only a ready interstitial and marks a show as pending. A
 * lifecycle callback registered in the constructor hands the next created activity to the network
 * while that mark is set, and destroy unregisters it and releases the interstitial.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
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

import org.json.JSONException;

public class MoPubInterstitialAdapter extends AdAdapter<MoPubNetwork> {

    MoPubInterstitial interstitial;

    /**
     * Set just before a show so that only the first activity created afterwards is passed to the
     * network, and cleared on that first call.
     */
    private boolean showPending = false;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (showPending) {
                showPending = false;
                getNetwork().onActivityCreated(activity, interstitial);
            }
        }
    };

    public MoPubInterstitialAdapter(MoPubNetwork network) {
        super(network);
        // Registered for the adapter's whole life; only destroy unregisters it.
        LifecycleHelper.Ad.register(lifecycleCallbacks);
    }

    private void showIfReady() {
        // The interstitial is null before load and after destroy, and may exist but not be ready
        // yet; both cases report a failed show.
        if (interstitial != null && interstitial.isReady()) {
            showPending = true;
            this.interstitial.show();
        } else {
            AdCallbackManager.getCallbacks().onShowFailed(true);
        }
    }

    private void loadInterstitial(Activity activity, AdRequest3 adRequest, String mopubKey) {
        interstitial = new MoPubInterstitial(activity, mopubKey);
        interstitial.setInterstitialAdListener(new MoPubInterstitialListener(adRequest, this));
        getNetwork().configure(interstitial);
        UserSettings userSettings = ConsentManager.getUserSettings(activity);
        // Keywords are attached only when targeting is not restricted and consent settings exist,
        // and a null keyword string is skipped.
        if (!GlobalSettings.restrictTargeting && userSettings != null) {
            String keywords = userSettings.getKeywords();
            if (keywords != null) {
                interstitial.setKeywords(keywords);
            }
        }
        interstitial.load();
    }

    @Override
    public void show(final Activity activity, final AdRequest3 adRequest) {
        MoPubNetwork network = getNetwork();
        // When preparation is needed, the show runs from the callback, possibly later, instead of
        // at once.
        if (network.requiresPreparation()) {
            network.prepare(activity, new MoPubNetwork.MoPubShowCallback() {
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
    public void load(final Activity activity, final AdRequest3 adRequest, int requestId) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdCallbackManager.getCallbacks().onAdLoadError(adRequest, this, AdErrorType.InternalError);
        } else {
            final String mopubKey = getAdUnitData().getString("mopub_key");
            // The interstitial is created only once the SDK is initialized, either right away or
            // from the initialization listener.
            if (!MoPub.isSdkInitialized()) {
                getNetwork().initializeSdk(activity, mopubKey, new SdkInitializationListener() {

                    @Override
                    public void onInitializationFinished() {
                        loadInterstitial(activity, adRequest, mopubKey);
                    }
                });
            } else {
                loadInterstitial(activity, adRequest, mopubKey);
            }
        }
    }

    @Override
    protected void destroy(Context context) {
        LifecycleHelper.Ad.unregister(lifecycleCallbacks);
        if (interstitial != null) {
            // The listener is detached before destroy, so later events no longer reach this
            // adapter's callbacks.
            interstitial.setInterstitialAdListener(null);
            interstitial.destroy();
            interstitial = null;
        }
    }


}
