package com.selsarix.i7launcher.helpers.core.logging;

/**
 * Logger of elapsed time for certain part of code.
 * How to use:
 * <usage>
 * 1. call TimingLogger.start() when you want to start counting time
 * 2. call TimingLogger.logElapsed("I am at certain point") in the part of code you are interested in
 */
public class TimingLogger {

    private static long lastTime;
    private static long startTime;

    /**
     * call this method before logging
     */
    public static void start() {
        // Resetting lastTime makes the first diff after start() equal the total elapsed time.
        lastTime = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Log elapsed time from time when this.start() got called
     *
     * @param pPointName - Means pointName at certain point in code
     */
    public static void logElapsed(String pPointName) {
        StringBuilder message = new StringBuilder(pPointName);
        // Pads the point name to 35 characters so the time columns line up; longer names are kept
        // whole.
        while (message.length() < 35) {
            message.append(" ");
        }

        // Time since start() as minutes:seconds:millis, e.g. 125300 ms gives 2:5:300; the parts
        // are not zero-padded.
        long millis = (System.currentTimeMillis() - startTime);
        long msPart = millis % 1000;
        long sPart = millis / 1000 % 60;
        long mPart = millis / 1000 / 60;
        message.append(": ").append(mPart).append(":").append(sPart).append(":").append(msPart);

        long diff = millis - lastTime;
        long diffMsPart = diff % 1000;
        long diffSPart = diff / 1000 % 60;
        long diffMPart = diff / 1000 / 60;
        message.append("  Diff time: ").append(diffMPart).append(":").append(diffSPart).append(":").append(diffMsPart);
        // Remembers this point so the next call reports the time between the two points.
        lastTime = millis;

        Logger.logInfo(message.toString());
    }
}
