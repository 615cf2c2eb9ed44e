/*
 * Stand-in for Fabric (io.fabric.sdk.android), which Maven Central does not serve. It keeps the
 * kits that it is given and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private final Kit[] mKits;

    private Fabric(Kit[] kits) {
        mKits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
