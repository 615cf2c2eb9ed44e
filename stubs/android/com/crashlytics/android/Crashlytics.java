/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android), which Maven Central does not serve. It
 * reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
