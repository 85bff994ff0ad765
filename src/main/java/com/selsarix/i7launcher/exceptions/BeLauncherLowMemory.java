package com.selsarix.i7launcher.exceptions;

/**
 * Reported when a method finds the heap low; the message names that method.
 */
public class BeLauncherLowMemory extends Exception {

    public BeLauncherLowMemory(String methodName) {
        super(methodName);
    }
}
