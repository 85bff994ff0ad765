/*
 * Empty type with only a no-argument constructor and no state.
 */
package com.selsarix.i7launcher.data;

public class Placeholder {

    public Placeholder() {
        // no arguments
    }
}
