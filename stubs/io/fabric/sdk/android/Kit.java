package io.fabric.sdk.android;

// Stand-in for the Fabric SDK's Kit, the type Fabric.with takes.
public abstract class Kit {
}
