// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, not served): a plain
// kit for Fabric.with; it collects and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
