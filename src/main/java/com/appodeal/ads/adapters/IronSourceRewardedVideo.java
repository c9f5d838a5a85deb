/*
 * Loads and shows ironSource demand-only rewarded video for one instance id read from the adapter
 * params. load checks the activity and network readiness, initializes the network and installs an
 * IronSourceRewardedListener for the request. It reports loaded at once when the instance is
 * already available. show plays the instance stored by the last load.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.IronSourceNetwork;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONException;

public class IronSourceRewardedVideo extends AdAdapter<IronSourceNetwork> {

    private String instanceId;

    public IronSourceRewardedVideo(IronSourceNetwork network) {
        super(network);
    }

    boolean isReady() {
        return getNetwork().isReady();
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // Availability is checked again at show time; an instance that is no longer available
        // reports a failed show.
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
            IronSource.showISDemandOnlyRewardedVideo(instanceId);
        } else {
            AdController.getVideoController().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int id) throws JSONException {
        if (!checkActivity(activity)) {
            AdController.getVideoController().onLoadFailed(adRequest, this, AdErrorType.InternalError);
        } else if (isReady()) {
            // A network that reports ready cancels this load with Canceled instead of initializing
            // again.
            AdController.getVideoController().onLoadFailed(adRequest, this, AdErrorType.Canceled);
        } else {
            String appKey = getParams().getString("app_key");
            // A missing instance_id falls back to "0", and the listener and show both use that id.
            instanceId = getParams().optString("instance_id", "0");
            getNetwork().prepare();
            getNetwork().initialize(activity, appKey);
            IronSource.setISDemandOnlyRewardedVideoListener(new IronSourceRewardedListener(adRequest, this, instanceId));
            // An ad that is already available counts as loaded at once; otherwise the listener
            // reports the load when availability changes.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                AdController.getVideoController().onLoaded(adRequest, this);
            }
        }
    }

    boolean checkActivity(Activity activity) {
        return TrackerUtils.isActivityAvailable(activity);
    }
}
