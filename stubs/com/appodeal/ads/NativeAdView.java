// Stands in for the Appodeal SDK's native ad view (com.appodeal.ads.NativeAdView), which is not
// served here: a plain, empty FrameLayout with the constructor layouts use. No ad is ever shown in
// it.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lacks the SDK view's binding setters.
 */
public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
