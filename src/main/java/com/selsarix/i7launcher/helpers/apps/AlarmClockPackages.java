/*
 * Holds two public static tables of package, class and action name strings: one for clock and
 * alarm apps from many device makers, one for an album app.
 */
package com.selsarix.i7launcher.helpers.apps;

public class AlarmClockPackages {
    /**
     * Bare package names, activity class names and alarm action strings are mixed here, and some
     * entries repeat, such as the stock desk clock package, so the length is not a count of
     * distinct apps.
     */
    public static String[] alarmPackages = new String[] { "com.android.deskclock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl",
    "com.htc.android.worldclock.TimerAlert","com.sec.android.app.clockpackage.ClockPackage", "com.sec.android.app.clockpackage","com.sonyericsson.alarm.ALARM_ALERT","com.sonyericsson.organizer",
    "zte.com.cn.alarmclock.ALARM_ALERT","com.android.deskclock.ALARM_ALERT","com.android.deskclock","com.motorola.blur.alarmclock",
         "com.lge.alarm.alarmclocknew",
    "com.lge.clock",
    "com.android.deskclock",
    "com.android.deskclock.AlarmClock",
    "com.google.android.deskclock",
    "com.android.deskclock.DeskClock",
    "com.motorola.blur.alarmclock",
    "com.motorola.blur.alarmclock.AlarmClock",
    "com.sec.android.app.clockpackage",
    "com.sec.android.app.clockpackage.ClockPackage",
    "com.lge.clock.AlarmClockActivity",
    "com.lge.clock.DefaultAlarmClockActivity",
         "com.android.alarmclock",
         "com.asus.deskclock"

    };


    /**
     * Holds a single entry.
     */
    public static String[] albumPackages = new String[] { "com.htc.album"
    };
}
