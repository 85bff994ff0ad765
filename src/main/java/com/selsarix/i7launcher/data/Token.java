/*
 * Stateless type whose only member is a no-argument constructor.
 */
package com.selsarix.i7launcher.data;

public class Token {
    public Token() {
        // no arguments
    }
}
