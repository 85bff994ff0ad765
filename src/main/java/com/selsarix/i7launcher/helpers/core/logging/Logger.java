package com.selsarix.i7launcher.helpers.core.logging;

/**
 * A helper for logging messages. The log output is disabled in this build.
 */
public class Logger {

    /**
     * Every log method is empty, so the messages passed in are discarded.
     */
    public static void logError(String message) {
    }

    public static void logDebug(String message) {
    }

    public static void logInfo(String message) {
    }

    /**
     * Builds a message separated by tabs and bars but never outputs it.
     */
    public static void logAll(String... pMessage) {
        StringBuilder message = new StringBuilder();
        for (String string : pMessage) {
            message.append(string);
            message.append("\t| ");
        }
    }
}
