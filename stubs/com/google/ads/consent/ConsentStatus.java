// Stands in for the Google ads consent library's status (com.google.ads.consent.ConsentStatus),
// which is not served here. Same three values as the real enum.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
