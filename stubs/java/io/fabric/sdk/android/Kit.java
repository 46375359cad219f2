/*
 * Stand-in for Fabric's Kit type (io.fabric.sdk.android), which no registry serves:
 * the base of the kits the app hands to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
