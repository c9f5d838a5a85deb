/*
 * Shows a full-screen overlay that lists network and ad unit entries matching the request's
 * filters, instead of loading an ad directly, so loadAd does nothing. Tapping an entry removes the
 * overlay and loads that network and ad unit for the same request. A long press toggles the
 * adapter's detail display.
 */
package com.appodeal.ads.native_ad;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appodeal.ads.Native;
import com.appodeal.ads.NativeAdRequest;
import com.appodeal.ads.NativeNetworkConnector;
import com.appodeal.ads.networks.NativeListNetwork;
import com.appodeal.ads.utils.AdNetworkInfo;
import com.appodeal.ads.utils.NetworkInfoAdapter;
import com.appodeal.ads.utils.NetworkInfoUtils;

import java.util.List;

public class NativeListAdapter extends NativeNetworkConnector<NativeListNetwork> {

    public NativeListAdapter(NativeListNetwork network) {
        super(network);
    }

    @Override
    public void loadAd(Activity activity, NativeAdRequest request, int count) {

    }

    @Override
    public void showAdList(Activity activity, final NativeAdRequest request) {
        final RelativeLayout container = new RelativeLayout(activity);
        List<AdNetworkInfo> ads = NetworkInfoUtils.getNetworkInfos(512, request.getNetworkFilter(), request.getAdUnitFilter());
        ListView listView = new ListView(activity);

        listView.setAdapter(new NetworkInfoAdapter(activity, ads));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ViewGroup)container.getParent()).removeView(container);
                // The overlay is removed from its parent before the load starts, and the tapped
                // position is resolved to its entry through the list adapter.
                AdNetworkInfo networkInfo = (AdNetworkInfo)parent.getAdapter().getItem(position);
                Native.loadNetwork(request, networkInfo.networkName, true, networkInfo.adUnit);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((NetworkInfoAdapter) parent.getAdapter()).toggleDetails();
                // Returning true consumes the long press, so the item click does not also fire and
                // start a load.
                return true;
            }
        });
        listView.setCacheColorHint(Color.parseColor("#FF555555"));
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);

        RelativeLayout.LayoutParams paramsListView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(paramsListView);
        container.setBackgroundColor(Color.parseColor("#FF555555"));
        container.setTag("appodeal");
        // A clickable container consumes touches, so taps on empty overlay space do not reach the
        // activity views underneath.
        container.setClickable(true);
        container.addView(listView);
        // The overlay is added on top of the activity's existing content, using the same
        // match-parent parameters.
        activity.addContentView(container, paramsListView);
    }
}
