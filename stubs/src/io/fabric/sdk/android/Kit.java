// Stand-in for Fabric's Kit (crash reporting can't be had here): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
