/*
 * Loads an InMobi banner sized 300x250 dp for a request and checks at show time whether anything
 * was rendered into it. load initialises the SDK with the account id, builds the banner from the
 * numeric placement id, turns off auto refresh, attaches InMobiListener and extra request
 * parameters, then loads. getView records network-built data for the banner each time it is
 * called.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.InMobiNetwork;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class InMobiBannerAd extends BaseAd<InMobiNetwork> {

    private InMobiBanner inMobiBanner;

    public InMobiBannerAd(InMobiNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, Request request, int requestId) throws JSONException {
        String accountId = getParams().getString("acc_id");
        // placement_id is read as a string and parsed below; a non-numeric value throws
        // NumberFormatException, not JSONException.
        String placementId = getParams().getString("placement_id");
        InMobiSdk.init(activity, accountId);
        getNetwork().init(activity);
        inMobiBanner = new InMobiBanner(activity, Long.parseLong(placementId));
        // Layout size is 300x250 dp in pixels, e.g. 600x500 at density 2.0.
        inMobiBanner.setLayoutParams(new ViewGroup.LayoutParams(Math.round(300 * TrackerUtils.getDensity(activity)), Math.round(250 * TrackerUtils.getDensity(activity))));
        // Auto refresh is off so the banner changes only when a new load is issued.
        inMobiBanner.setEnableAutoRefresh(false);
        inMobiBanner.setListener(new InMobiListener(request, this));
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("tp", "c_appodeal");
        requestParams.put("tp-ver", Appodeal.getVersion());
        inMobiBanner.setExtras(requestParams);
        inMobiBanner.load();
    }

    @Override
    public void show(Activity activity, Request request, boolean callback) {
        // nothing was rendered into the banner
        if (inMobiBanner != null && inMobiBanner.getChildCount() == 0) {
            // An empty banner is flagged as no fill and not shown; a null banner falls through to
            // the base show.
            AdManager.getCallback().setNoFill(true);
        } else {
            super.show(activity, request, callback);
        }
    }

    @Override
    protected void destroy(Context context) {
        inMobiBanner = null;
    }

    @Override
    public ViewGroup getView() {
        // Data is rebuilt from the current banner on every call, before the view is handed out.
        setData(getNetwork().createData(inMobiBanner));
        return inMobiBanner;
    }
}
