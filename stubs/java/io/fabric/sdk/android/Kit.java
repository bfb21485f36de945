// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (not served by Maven Central): the base
// type of the kits that Fabric.with starts. Nothing here reports anything.
package io.fabric.sdk.android;

public abstract class Kit {
}
