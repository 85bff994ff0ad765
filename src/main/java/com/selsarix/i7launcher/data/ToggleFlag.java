/*
 * Immutable wrapper holding a single boolean that is chosen at construction.
 */
package com.selsarix.i7launcher.data;

public class ToggleFlag {
    public final boolean enabled;

    public ToggleFlag(boolean enable) {
        this.enabled = enable;
    }
}
