/*
 * Builds an InMobi banner for a banner request. load starts the SDK with the account id from the
 * ad params and creates a 320x50 dp view with auto-refresh off. It then attaches a listener bound
 * to the request, adds extras and starts the load. show goes through the base display path only
 * once the banner has child views. getView passes the banner through the network's createView,
 * stores the result as content and returns the banner itself.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.InMobiNetwork;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class InMobiBannerAd extends BaseAd<InMobiNetwork> {

    private InMobiBanner banner;

    public InMobiBannerAd(InMobiNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int timeout) throws JSONException {
        String accId = getParams().getString("acc_id");
        String placementId = getParams().getString("placement_id");
        InMobiSdk.init(activity, accId);
        getNetwork().initialize(activity);
        // Height is in dp, and the layout size multiplies 320 and 50 by screen density, so at
        // density 2.0 the view is 640x100 px.
        height = 50;
        // Long.parseLong throws NumberFormatException for a non-numeric placement id, and nothing
        // here catches it.
        banner = new InMobiBanner(activity, Long.parseLong(placementId));
        banner.setLayoutParams(new ViewGroup.LayoutParams(Math.round(320 * TrackerUtils.getDensity(activity)),
                Math.round(height * TrackerUtils.getDensity(activity))));
        banner.setEnableAutoRefresh(false);
        banner.setListener(new InMobiBannerListener(request, this));
        Map<String, String> map = new HashMap<String, String>();
        map.put("tp", "c_appodeal");
        map.put("tp-ver", Appodeal.getVersion());
        banner.setExtras(map);
        banner.load();
    }

    @Override
    public void show(Activity activity, BannerRequest request, BannerController.ShowConfig config, boolean animate,
                     BannerController.ShowConfig nextConfig) {
        // A banner with no child views is not handed to the base show; the controller is only
        // marked ready.
        if (banner != null && banner.getChildCount() == 0) {
            BannerController.getController().setReady(true);
        } else {
            super.show(activity, request, config, animate, nextConfig);
        }
    }

    @Override
    protected void onDestroy(Context context) {
        if (banner != null) {
            // Only the reference is dropped; no destroy call is made on the InMobi view.
            banner = null;
        }
    }

    @Override
    public ViewGroup getView() {
        setContent(getNetwork().createView(banner));
        return banner;
    }
}
