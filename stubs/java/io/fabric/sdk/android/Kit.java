// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (not served by Maven Central):
// the base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
