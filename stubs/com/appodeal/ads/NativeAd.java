// Stands in for the Appodeal SDK's native ad (com.appodeal.ads.NativeAd), which is not served
// here. The stand-in Appodeal never loads an ad, so no instance ever exists.
package com.appodeal.ads;

/**
 * No members, unlike the SDK's NativeAd.
 */
public interface NativeAd {
}
