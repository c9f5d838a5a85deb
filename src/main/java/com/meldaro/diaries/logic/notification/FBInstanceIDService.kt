/*
 * Receives Firebase instance-ID token refreshes and only logs them; the new token is not read or
 * sent.
 */
package com.meldaro.diaries.logic.notification

import com.google.firebase.iid.FirebaseInstanceIdService
import com.meldaro.diaries.badge.Logger

class FBInstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        Logger.logDebug("Firebase token refreshed")
    }
}
