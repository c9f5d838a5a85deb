/*
 * Shows a full-screen list of items as an overlay added to the activity's content view, rather
 * than through a view returned by getView. show loads items for the request's limit and offset,
 * binds them through ListAdapter, and wires item clicks to AdManager.handleClick. load does no
 * work, so everything happens at show time.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appodeal.ads.AdManager;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;
import com.appodeal.ads.networks.ListNetwork;
import com.appodeal.ads.utils.ListAdapter;
import com.appodeal.ads.utils.ListItem;
import com.appodeal.ads.utils.ListItemLoader;

import java.util.List;

public class ListBanner extends BaseAd<ListNetwork> {

    public ListBanner(ListNetwork network) {
        super(network);
    }


    @Override
    public void load(Activity activity, Request request, int requestId) {

    }

    @Override
    public void show(Activity activity, final Request request, final boolean callback) {

        final RelativeLayout container = new RelativeLayout(activity);

        // Items come from ListItemLoader using the request's limit and offset, so paging is driven
        // by the request.
        List<ListItem> data = ListItemLoader.load(256, request.getLimit(), request.getOffset());

        final ListView listView = new ListView(activity);
        listView.setAdapter(new ListAdapter(activity, data));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((ViewGroup) container.getParent()).removeView(container);
                // The overlay has already been taken out of its parent here, so each click closes
                // the list before the item's URL and action are handled.
                ListItem item = (ListItem) adapterView.getAdapter().getItem(position);
                AdManager.handleClick(request, item.clickUrl, true, item.clickAction);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((ListAdapter) adapterView.getAdapter()).clearSelection();
                // Returning true consumes the long press, so it only clears the selection and does
                // not also fire the item click.
                return true;
            }
        });
        // The cache color hint matches the container background set below, so rows are drawn over
        // the same color while scrolling.
        listView.setCacheColorHint(Color.parseColor("#FF555555"));
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);

        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        container.setBackgroundColor(Color.parseColor("#FF555555"));
        container.setTag("appodeal");
        // A clickable container absorbs touches outside the list, so they do not reach views under
        // the overlay.
        container.setClickable(true);
        container.addView(listView);

        // Added with match-parent params on top of the activity's existing content.
        activity.addContentView(container, layoutParams);
    }

    @Override
    public ViewGroup getView() {
        // The list is displayed by show itself, so no view is given to the caller.
        return null;
    }
}
