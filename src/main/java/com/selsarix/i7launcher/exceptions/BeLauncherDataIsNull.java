package com.selsarix.i7launcher.exceptions;

/**
 * Reported when the launcher's layout data is null where it is needed.
 */
public class BeLauncherDataIsNull extends Exception {

    public BeLauncherDataIsNull(String message) {
        super(message);
    }
}
