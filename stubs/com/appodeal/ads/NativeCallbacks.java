// Stands in for the Appodeal SDK's native ad callbacks (com.appodeal.ads.NativeCallbacks), which
// are not served here. The stand-in Appodeal only ever calls onNativeFailedToLoad.
package com.appodeal.ads;

public interface NativeCallbacks {
    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);

    void onNativeExpired();
}
