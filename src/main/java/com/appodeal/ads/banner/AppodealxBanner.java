/*
 * Loads one banner from a url into a BannerView. load checks the url param and rewrites it through
 * TrackerUtils.buildTopUrl when "top" is set. It then gathers the network's request extras and the
 * tracking extras and starts the load with an AppodealxBannerListener that reports to the
 * controller. Impression and cancel events are forwarded to the view, and the view's banner height
 * serves as the default height.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.AppodealxNetwork;
import com.appodeal.ads.tracking.TrackingConfig;
import com.appodealx.sdk.BannerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppodealxBanner extends BaseAd<AppodealxNetwork> {
	BannerView bannerView;

	public AppodealxBanner(AppodealxNetwork network) {
		super(network);
	}

	@Override
	protected int getDefaultHeight() {
		// The banner height in dp, as the other heights are. Falls back to the base value before
		// load and after destroy.
		if (bannerView != null) {
			return bannerView.getBannerHeight();
		}
		return super.getDefaultHeight();
	}

	@Override
	public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
		String url = getParams().getString("url");
		// getString already throws on a missing key, so this check catches a url that is present
		// but empty and reports IncorrectAdunit instead of throwing.
		if (TextUtils.isEmpty(url)) {
			BannerController.getInstance().onError(request, AppodealxBanner.this, AdErrorType.IncorrectAdunit);
			return;
		}
		// The rewrite happens only when "top" is true; it defaults to false.
		if (getParams().optBoolean("top", false)) {
			url = TrackerUtils.buildTopUrl(activity, request.getRequestId(), url);
		}
		List<JSONObject> requestExtras = getNetwork().getRequestExtras(getParams());

		bannerView = new BannerView(activity);
		bannerView.loadAd(url, requestExtras, TrackingConfig.getInstance().getExtras(), new AppodealxBannerListener(request, this));
	}

	@Override
	protected void onDestroy(Context context) {
		if (bannerView != null) {
			bannerView.destroy();
			// Nulling makes getView return null, and getDefaultHeight then falls back to the base
			// value.
			bannerView = null;
		}
	}

	@Override
	public void onImpression(int type) {
		if (bannerView != null) {
			// The view tracks the impression before the base class handles it; onCancel uses the
			// reverse order, with the base call first.
			bannerView.trackImpression(type);
		}
		super.onImpression(type);
	}

	@Override
	public void onCancel(int type) {
		super.onCancel(type);
		if (bannerView != null) {
			bannerView.cancel();
		}
	}

	@Override
	public ViewGroup getView() {
		return bannerView;
	}
}
