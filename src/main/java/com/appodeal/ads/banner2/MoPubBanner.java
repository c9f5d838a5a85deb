/*
 * Loads an MREC ad into a MoPub view, initializing the MoPub SDK first when needed. While the ad
 * is shown, activity lifecycle callbacks drive the view's pause and resume. load reads the key,
 * then loadBanner builds a paused view with autorefresh off, adds keywords and location unless
 * user data is restricted, and starts loading; results go to MoPubBannerListener. show registers
 * the callbacks and resumes the view; onPause and destroy unregister them, and destroy also
 * releases the view.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.ViewGroup;

import com.appodeal.ads.UserSettings;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.MrecEvents;
import com.appodeal.ads.MrecAdUnit;
import com.appodeal.ads.MrecAdObject;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.utils.ActivityLifecycleAdapter;
import com.appodeal.ads.utils.LifecycleHelper;
import com.appodeal.ads.networks.MoPubNetwork;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubView;

import org.json.JSONException;

public class MoPubBanner extends MrecAdUnit<MoPubNetwork> {
    private MoPubView mopubView;

    /**
     * Forwards activity pause and resume to the network so the view follows the foreground
     * activity. It is registered in show and removed in onPause and destroy.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityPaused(Activity activity) {
            getNetwork().pauseView(mopubView);
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            getNetwork().resumeView(activity, mopubView);
        }
    };

    public MoPubBanner(MoPubNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return mopubView;
    }

    private void loadBanner(final Context context, final MrecAdObject adObject, String key) {
        mopubView = new MoPubView(context);
        mopubView.setAdUnitId(key);
        // With autorefresh off, each load call fetches a single ad.
        mopubView.setAutorefreshEnabled(false);
        mopubView.setBannerAdListener(new MoPubBannerListener(adObject, this));
        // The view stays paused from creation until show resumes it.
        getNetwork().pauseView(mopubView);

        // Keywords and location are attached only when user-data restriction is off, and each is
        // skipped when null.
        if (!GlobalSettings.restrictUserData) {
            UserSettings userSettings = ConsentManager.getUserSettings(context);
            if (userSettings != null) {
                String keywords = userSettings.getKeywords();
                if (keywords != null) {
                    mopubView.setKeywords(keywords);
                }
            }
            Location location = ConsentManager.getLocation(context);
            if (location != null) {
                mopubView.setLocation(location);
            }
        }
        mopubView.loadAd();
    }

    @Override
    public void load(final Activity activity, final MrecAdObject adObject, int requestType) throws JSONException {
        // Devices below API level 16 fail at once with InternalError, before the SDK is touched.
        if (Build.VERSION.SDK_INT < 16) {
            MrecEvents.getInstance().onLoadFailed(adObject, this, AdErrorType.InternalError);
            return;
        }

        // A missing mopub_key throws JSONException to the caller before any SDK call.
        final String key = getParams().getString("mopub_key");

        // If the SDK is not initialized yet, loading waits for the initialization callback;
        // otherwise it starts right away.
        if (!MoPub.isSdkInitialized()) {
            getNetwork().initialize(activity, key, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    loadBanner(activity, adObject, key);
                }
            });
        } else {
            loadBanner(activity, adObject, key);
        }
    }

    @Override
    public void show(Activity activity, MrecAdObject adObject, boolean self) {
        super.show(activity, adObject, self);
        // The registration check keeps repeated show calls from adding the callbacks twice or
        // resuming the view again.
        if (!LifecycleHelper.NotAd.isRegistered(lifecycleCallbacks)) {
            LifecycleHelper.NotAd.register(lifecycleCallbacks);
            getNetwork().resumeView(activity, mopubView);
        }
    }

    @Override
    protected void destroy(Context context) {
        LifecycleHelper.NotAd.unregister(lifecycleCallbacks);
        if (mopubView != null) {
            // The listener is cleared before destroy, so later view events no longer reach the ad
            // object.
            mopubView.setBannerAdListener(null);
            mopubView.destroy();
            mopubView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After onPause, a later show registers the callbacks again and resumes the view.
        LifecycleHelper.NotAd.unregister(lifecycleCallbacks);
        getNetwork().pauseView(mopubView);
    }
}
