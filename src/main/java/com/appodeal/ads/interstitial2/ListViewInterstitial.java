/*
 * Test adapter that shows a full-screen list of test items, built from the request's primary and
 * secondary items, instead of a real ad. load does nothing, so all the work happens in show, which
 * places an overlay layout on top of the activity content. Tapping an item removes the overlay and
 * passes the chosen ad unit, with the item's precache flag, to AdCallbackManager.showTestAd. A
 * long press toggles the list adapter.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.TestNetwork;
import com.appodeal.ads.utils.TestItem;
import com.appodeal.ads.utils.TestItemAdapter;
import com.appodeal.ads.utils.TestItemUtils;

import java.util.List;

public class ListViewInterstitial extends AdAdapter<TestNetwork> {
    public ListViewInterstitial(TestNetwork network) {
        super(network);
    }

    @Override
    public void load(final Activity activity, final AdRequest3 adRequest, int requestId) {

    }

    @Override
    public void show(Activity activity, final AdRequest3 adRequest) {
        final RelativeLayout layout = new RelativeLayout(activity);
        List<TestItem> promos = TestItemUtils.createItems(2, adRequest.getPrimaryItems(), adRequest.getSecondaryItems());
        ListView listView = new ListView(activity);
        listView.setAdapter(new TestItemAdapter(activity, promos));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ViewGroup) layout.getParent()).removeView(layout);
                // The overlay is removed before the test ad is requested, so the list no longer
                // covers the activity when the ad appears.
                TestItem promo = (TestItem) parent.getAdapter().getItem(position);
                // The two branches differ only in the last argument, which always equals
                // promo.precache.
                if (promo.precache) {
                    AdCallbackManager.showTestAd(adRequest, promo.adUnit, true, true);
                } else {
                    AdCallbackManager.showTestAd(adRequest, promo.adUnit, true, false);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((TestItemAdapter) parent.getAdapter()).toggle();
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });

        // The cache hint matches the overlay background, so the list keeps the same color while it
        // scrolls.
        listView.setCacheColorHint(Color.parseColor("#FF555555"));
        listView.setDivider(new ColorDrawable(0xFFFFFFFF));
        listView.setDividerHeight(1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.parseColor("#FF555555"));
        layout.setTag("appodeal");
        // A clickable overlay takes touches itself, so taps between rows do not reach the views
        // underneath.
        layout.setClickable(true);
        layout.addView(listView);
        // addContentView places the overlay on top of the existing content with match-parent size,
        // which covers the whole screen.
        activity.addContentView(layout, params);
    }
}
