// Stand-in for Crashlytics (not served; a cloud crash-reporting service): a plain Fabric kit that reports
// nothing; crashes stay in the device log.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
