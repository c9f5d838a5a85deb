/*
 * Loads a myTarget banner 50 dp tall, full width on tablets and 320 dp wide otherwise. load
 * prepares the network and initialises the view with the slot id from the params. It then applies
 * custom params, attaches a listener bound to the request and starts loading. show starts the view
 * before the base display path, and onDestroy destroys the view and drops it.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.MyTargetNetwork;
import com.my.target.ads.MyTargetView;

import org.json.JSONException;

public class MyTargetBannerAd extends BaseAd<MyTargetNetwork> {

    private MyTargetView myTargetView;

    public MyTargetBannerAd(MyTargetNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int timeout) throws JSONException {
        // getInt throws JSONException when the slot id is missing, before any view is created.
        int mailRuSlotId = getParams().getInt("mailru_slot_id");
        myTargetView = new MyTargetView(activity);
        height = 50;
        // Example: at density 3.0 a phone banner is 960x150 px, and a tablet one is parent width
        // by 150 px.
        if (BannerController.isTablet) {
            myTargetView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(height * TrackerUtils.getDensity(activity))
            ));
        } else {
            myTargetView.setLayoutParams(new ViewGroup.LayoutParams(
                    Math.round(320 * TrackerUtils.getDensity(activity)),
                    Math.round(height * TrackerUtils.getDensity(activity))
            ));
        }
        getNetwork().prepare();
        myTargetView.init(mailRuSlotId, false);
        getNetwork().initCustomParams(activity, myTargetView.getCustomParams());
        myTargetView.setListener(new MyTargetBannerListener(request, this));
        myTargetView.load();
    }

    @Override
    public void show(
            Activity activity,
            BannerRequest request,
            BannerController.ShowConfig config,
            boolean animate,
            BannerController.ShowConfig nextConfig) {
        // myTargetView is set only in load, so show needs load to have run on this instance first.
        myTargetView.start();
        super.show(activity, request, config, animate, nextConfig);
    }

    @Override
    protected void onDestroy(Context context) {
        if (myTargetView != null) {
            myTargetView.destroy();
            myTargetView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return myTargetView;
    }
}
