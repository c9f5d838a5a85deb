/*
 * Decides whether a consent screen is needed and reads stored answers through the ads consent
 * SDK's ConsentInformation singleton. showIfNeeded refreshes the consent status, then either runs
 * onComplete or starts GDPRActivity for a result with registrationCode, so the caller's
 * onActivityResult must handle that code. isCompleted and isPersonalizedAllowed read the same
 * stored status that GDPRActivity writes. Below KitKat, every check reports success and no screen
 * is shown.
 */
package com.meldaro.library.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class GdprConsent {
    public static String prefix = "gdpr";

    //screens
    public static String gdprShow = "gdpr_show";

    public static String gdprRepeat = "gdpr_repeat";
    public static String gdprShowScreen = "gdpr_show_screen";
    public static String gdprShowScreenNotifications = "gdpr_show_screen_notification";
    public static String gdprShowScreenSettings = "gdpr_show_screen_settings";
    public static String gdprShowScreenNotificationsClosed = "gdpr_show_screen_notification_closed";

    //buttons
    public static String gdprButton = "gdpr_button";
    public static String gdprButtonAccept = "gdpr_button_yes";
    public static String gdprButtonDecline = "gdpr_button_no";

    //repeated
    public static String gdprRepeatYes = "gdpr_repeat_yes";
    public static String gdprRepeatNo = "gdpr_repeat_no";

    public static int registrationCode = 3241;

    /**
     * onComplete runs at once when unsupported, when the lookup fails, or when consent is complete
     * and repeat is false. Otherwise the screen is launched and onComplete is not called here, so
     * the caller must continue from the activity result. repeat forces the screen even after an
     * answer and allows going back.
     */
    public static void showIfNeeded(final Activity activity, final boolean repeat, String eventInfo, final Runnable onComplete) {
        if (!isSupported()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        final ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        log("checkGDPR");
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                log("onConsentInfoUpdated" + consentStatus.toString());
                // Stores the refreshed status before isCompleted reads it back from the same
                // singleton.
                consentInformation.setConsentStatus(consentStatus);
                if (isCompleted(activity) && !repeat) {
                    if (isCompleted(activity)) {
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                } else {
                    Intent intent = new Intent(activity, GDPRActivity.class);
                    intent.putExtra("param_repeat", repeat);
                    intent.putExtra("param_track_event", eventInfo);
                    if (repeat) {
                        intent.putExtra("param_can_go_back", true);
                    }
                    activity.startActivityForResult(intent, registrationCode);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(
                    String errorDescription) {
                // A failed lookup does not block the caller, and the stored status is left as it
                // was.
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Whether personalized ads may be shown. Without a given answer this is
     * allowed only outside the EEA.
     */
    public static boolean isPersonalizedAllowed(Context context) {
        if (!isSupported()) {
            return true;
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // With an UNKNOWN status the comparison to PERSONALIZED is false, so the result is false
        // inside the EEA or at an unknown location and true elsewhere.
        if (consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            //answer was not given, use default standards
            return isInEeaOrUnknown(context) ? consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED : true;
        } else {
            //answer was already given for EEA, use it
            return consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED;
        }
    }

    private static boolean isInEeaOrUnknown(Context context){
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    /**
     * True when an answer was given or none is required.
     */
    public static boolean isCompleted(Context context) {
        if (!isSupported()) {
            return true;
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        log("isCompleted" + consentInformation.getConsentStatus().toString());
        // Example: an UNKNOWN status at an EEA or unknown location gives false, so showIfNeeded
        // launches the screen; outside the EEA it gives true.
        if (consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            //answer was not given, use default standards
            return !isInEeaOrUnknown(context);
        } else {
            //answer was already given
            return true;
        }
    }

    public static boolean hasConsentDecision(Context context){
        // True for any stored answer on a supported version, and also whenever the location is in
        // the EEA or unknown, even with no answer or on an unsupported version.
        return (isSupported() && ConsentInformation.getInstance(context).getConsentStatus() != ConsentStatus.UNKNOWN) || isInEeaOrUnknown(context);
    }

    private static boolean isSupported() {
        // KitKat, API 19, is the lowest version on which consent is checked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void log(String message) {
    }

}
