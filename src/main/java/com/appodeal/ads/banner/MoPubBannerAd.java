/*
 * Loads and shows a MoPub banner. load fails on devices below Jelly Bean and on sizes over the
 * controller's maximums. When needed it first initialises the SDK, then calls loadBanner, which
 * builds a MoPubView with auto-refresh off, keeps it paused, adds keywords and location unless
 * user data is ignored, and loads it. show registers the activity lifecycle callbacks once, so the
 * view pauses and resumes with the activity. onDetach and onDestroy unregister them, and onDestroy
 * also releases the view.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.UserSettings;
import com.appodeal.ads.networks.MoPubNetwork;
import com.appodeal.ads.utils.ActivityLifecycleAdapter;
import com.appodeal.ads.utils.LifecycleHelper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubView;

import org.json.JSONException;

public class MoPubBannerAd extends BaseAd<MoPubNetwork> {

    /**
     * Shared by show, onDetach and onDestroy. It reads moPubView when each event fires, so it acts
     * on the most recently built view.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityPaused(Activity activity) {
            getNetwork().pause(moPubView);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            getNetwork().resume(activity, moPubView);
        }
    };
    private MoPubView moPubView;

    public MoPubBannerAd(MoPubNetwork network) {
        super(network);
    }

    private void loadBanner(Context context, BannerRequest request, String adUnitId) {
        moPubView = new MoPubView(context);
        moPubView.setAdUnitId(adUnitId);
        moPubView.setAutorefreshEnabled(false);
        moPubView.setBannerAdListener(new MoPubBannerListener(request, this));
        // The view starts paused, and it is resumed in show when the lifecycle callbacks are first
        // registered.
        getNetwork().pause(moPubView);
        // Keywords and location are each set only when present, and neither is read when
        // GlobalSettings.ignoreUserData is set.
        if (!GlobalSettings.ignoreUserData) {
            UserSettings settings = ConsentManager.getUserSettings(context);
            if (settings != null) {
                String keywords = settings.getKeywords();
                if (keywords != null) {
                    moPubView.setKeywords(keywords);
                }
            }
            Location location = ConsentManager.getLocation(context);
            if (location != null) {
                moPubView.setLocation(location);
            }
        }
        moPubView.loadAd();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LifecycleHelper.NotAd.unregister(lifecycleCallbacks);
        getNetwork().pause(moPubView);
    }

    @Override
    public void load(final Activity activity, final BannerRequest request, int timeout) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            BannerController.getController().onFailed(request, this, AdErrorType.InternalError);
            return;
        }
        final String adUnitId = getParams().getString("mopub_key");
        // Width and height default to 320 and 50. Width is used only for this size check, while
        // height is kept in the inherited field.
        int width = getParams().optInt("width", 320);
        height = getParams().optInt("height", 50);
        if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
            BannerController.getController().onFailed(request, this, AdErrorType.IncorrectAdunit);
            return;
        }
        // Without an initialised SDK the load waits for the initialization callback. loadBanner
        // therefore runs later in that case and right away otherwise.
        if (!MoPub.isSdkInitialized()) {
            getNetwork().initialize(activity, adUnitId, new SdkInitializationListener() {

                @Override
                public void onInitializationFinished() {
                    loadBanner(activity, request, adUnitId);
                }
            });
        } else {
            loadBanner(activity, request, adUnitId);
        }
    }

    @Override
    public void show(
            Activity activity,
            BannerRequest request,
            BannerController.ShowConfig config,
            boolean animate,
            BannerController.ShowConfig nextConfig) {
        super.show(activity, request, config, animate, nextConfig);
        // The registration check keeps repeated show calls from adding the callbacks twice, and it
        // resumes the view only on the show that registers them.
        if (!LifecycleHelper.NotAd.isRegistered(lifecycleCallbacks)) {
            LifecycleHelper.NotAd.register(lifecycleCallbacks);
            getNetwork().resume(activity, moPubView);
        }
    }

    @Override
    protected void onDestroy(Context context) {
        LifecycleHelper.NotAd.unregister(lifecycleCallbacks);
        if (moPubView != null) {
            // The listener is cleared before destroy, so the destroyed view keeps no listener that
            // points back to this ad.
            moPubView.setBannerAdListener(null);
            moPubView.destroy();
            moPubView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return moPubView;
    }
}
