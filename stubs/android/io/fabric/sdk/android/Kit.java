/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), which Maven Central does not serve.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
