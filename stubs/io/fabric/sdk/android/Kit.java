// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served): the type of the kits
// handed to Fabric.with. It does nothing.
package io.fabric.sdk.android;

/**
 * Lacks Fabric's abstract methods, such as getVersion.
 */
public abstract class Kit {
}
