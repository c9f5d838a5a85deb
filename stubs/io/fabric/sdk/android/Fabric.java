// Stands in for Fabric (io.fabric.sdk.android.Fabric), which is not served here (maven.fabric.io
// is gone). with() initializes once per process, as the real one does, and only writes the kits
// it was given to the local log with android.util.Log (tag "Fabric"); nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "Initialized with " + Arrays.toString(kits));
        }
        return singleton;
    }
}
