/*
 * Loads a myTarget banner view for a numeric slot id and exposes it as the banner view. load
 * creates the view, initialises the network, applies the network's custom params, attaches
 * MyTargetListener, then loads; destroy releases the view.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
import com.appodeal.ads.networks.MyTargetNetwork;
import com.my.target.ads.MyTargetView;

import org.json.JSONException;

public class MyTargetBanner extends BaseAd<MyTargetNetwork> {
    private MyTargetView adView;

    public MyTargetBanner(MyTargetNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, Request request, int requestId) throws JSONException {
        // getInt throws JSONException when the slot id is missing or not a number.
        int slotId = getParams().getInt("mailru_slot_id");
        adView = new MyTargetView(activity);
        getNetwork().init();
        adView.init(slotId, 1, false);
        // Custom params are applied after init and before load so they go out with this request.
        getNetwork().applyCustomParams(activity, adView.getCustomParams());
        adView.setListener(new MyTargetListener(request, this));
        adView.load();
    }

    @Override
    protected void destroy(Context context) {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }

}
