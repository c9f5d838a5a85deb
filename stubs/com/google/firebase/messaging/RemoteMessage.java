// Stands in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage),
// which is not served here. Like the real one it wraps the message Bundle: the notification part
// is present when the bundle holds any "gcm.n.*" key, and its body is "gcm.n.body". The
// FirebaseMessagingService stand-in builds one from the extras of a delivered MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {
        private final String body;

        private Notification(Bundle bundle) {
            body = bundle.getString("gcm.n.body");
        }

        public String getBody() {
            return body;
        }
    }
}
