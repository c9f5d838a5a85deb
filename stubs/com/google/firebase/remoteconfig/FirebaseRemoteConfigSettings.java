// Stands in for Firebase Remote Config's settings (com.google.firebase.remoteconfig.
// FirebaseRemoteConfigSettings), which is not served here. It only carries the developer-mode
// flag; the stand-in FirebaseRemoteConfig has no server to fetch from, so the flag changes nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
    }

    public static class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
