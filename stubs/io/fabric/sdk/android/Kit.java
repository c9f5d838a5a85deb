// Stands in for Fabric's kit base class (io.fabric.sdk.android.Kit), which is not served here
// (maven.fabric.io is gone). A kit is only a thing handed to Fabric.with, which logs it locally.
package io.fabric.sdk.android;

public abstract class Kit {
}
