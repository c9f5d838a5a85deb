// Stands in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which is not served
// here (maven.fabric.io is gone). It only carries its core kit, shown when Fabric logs it locally
// with android.util.Log; crashes are never collected or sent.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public String toString() {
        return "Crashlytics{core=" + core + "}";
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
