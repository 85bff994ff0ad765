/*
 * Immutable holder for one boolean that is fixed at construction.
 */
package com.selsarix.i7launcher.data;

public class BoolFlag {
    public final boolean enabled;

    public BoolFlag(boolean enable) {
        this.enabled = enable;
    }
}
