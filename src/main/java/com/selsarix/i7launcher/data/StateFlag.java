/*
 * Immutable holder for one boolean value that is set once when constructed.
 */
package com.selsarix.i7launcher.data;

public class StateFlag {
    public final boolean enabled;

    public StateFlag(boolean enable) {
        this.enabled = enable;
    }
}
