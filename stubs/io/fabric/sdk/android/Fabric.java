// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK, not served): Fabric.with starts
// nothing and sends nothing anywhere; it only hands back the one Fabric object.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric singleton = new Fabric();

    private Fabric() {
    }

    /**
     * Ignores both arguments; Fabric initializes each kit.
     */
    public static Fabric with(Context context, Kit... kits) {
        return singleton;
    }
}
