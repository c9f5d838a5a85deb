// Stands in for the Google ads consent library's update listener
// (com.google.ads.consent.ConsentInfoUpdateListener), which is not served here. The stand-in
// ConsentInformation only ever calls onConsentInfoUpdated, with the stored status.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
