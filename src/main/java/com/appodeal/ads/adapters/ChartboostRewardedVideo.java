/*
 * Caches and shows Chartboost rewarded video for the fixed location name "RewardedVideo", which
 * the show, load and cache checks all share. load initializes the network with the configured id
 * and signature and installs a delegate for this request. It then either reports a ready ad at
 * once or starts caching.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.appodeal.ads.AdController;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.networks.ChartboostDelegateProvider;
import com.appodeal.ads.networks.ChartboostNetwork;
import com.chartboost.sdk.Chartboost;

public class ChartboostRewardedVideo extends AdAdapter<ChartboostNetwork> {

    public ChartboostRewardedVideo(ChartboostNetwork network) {
        super(network);
    }

    @Override
    public void show(final Activity activity, final AdRequest3 adRequest) {
        if (Chartboost.hasRewardedVideo("RewardedVideo")) {
            Chartboost.showRewardedVideo("RewardedVideo");
        } else {
            AdController.getCallback().onShowFailed(true);
        }
    }

    @Override
    public void load(final Activity activity, final AdRequest3 adRequest, int requestedAdsCount) {
        try {
            // A disabled network ends the load with a Canceled error before any setup.
            if (getNetwork().isDisabled()) {
                AdController.getCallback().onLoadError(adRequest, this, AdErrorType.Canceled);
                return;
            }

            String id = getParams().getString("chartboost_id");
            String signature = getParams().getString("chartboost_signature");

            getNetwork().initialize(activity, id, signature);

            // The delegate is set before the cache check so it is in place when caching starts.
            Chartboost.setDelegate(ChartboostDelegateProvider.getInstance().createDelegate(adRequest, this));

            if (Chartboost.hasRewardedVideo("RewardedVideo")) {
                AdController.getCallback().onLoaded(adRequest, this);
            } else {
                Chartboost.cacheRewardedVideo("RewardedVideo");
            }
        } catch (Throwable t) {
            // The throw keyword lets the compiler see that this branch ends. rethrow itself never
            // returns.
            throw rethrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
