// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served by Maven Central): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
