/*
 * Robolectric tests of the home screen's calendar and clock cells, found by label and tapped with
 * helpers shared from PackageChangesReceiverTest. The calendar test checks the day and month text,
 * then how a date-change broadcast with the calendar preference on changes it, then the intent a
 * tap starts. The clock test checks the fallback intent and then the app chosen once clock apps
 * are installed. Each test ends by joining the app's background threads.
 */
package com.selsarix.i7launcher.ui.adapters;

import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.shownCell;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.tap;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.joinTheAppsThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarAndClockCellTest extends LauncherTest {

    @After
    public void finishTheAppsThreads() throws Exception {
        // Waiting for the app's threads keeps work a test started from running into the next test.
        joinTheAppsThreads();
    }

    static String text(View screen, String cell, int id) {
        // Finds the cell shown under the given label and reads the text of one of its TextViews by
        // id.
        return ((TextView) shownCell(screen, cell).findViewById(id)).getText().toString();
    }

    @Test
    public void theCalendarCellShowsTodayFollowsDateChangesAndOpensTheCalendar() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        final View screen = main.getWindow().getDecorView();
        Date now = new Date();
        // Expected strings come from the current date in the default locale, the same sources the
        // cell is checked against.
        assertEquals(new SimpleDateFormat("dd", Locale.getDefault()).format(now), text(screen, "Calendar", R.id.item_app_day));
        assertEquals(new SimpleDateFormat("MMM", Locale.getDefault()).format(now), text(screen, "Calendar", R.id.item_app_month));

        PreferencesHelper.putPref(R.string.key_calendar, true);
        main.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        final String weekday = new SimpleDateFormat("E", Locale.getDefault()).format(now);
        // With key_calendar on, the date change makes the month field show the short weekday ("E"
        // pattern) instead; the check polls until it does.
        assertTrue(idleUntil(() -> weekday.equals(text(screen, "Calendar", R.id.item_app_month)), 5));

        tap(shownCell(screen, "Calendar"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // A tap opens ACTION_VIEW on the calendar provider's time URI.
        assertEquals("content://com.android.calendar/time", open.getDataString());
    }

    @Test
    public void theClockCellOpensTheFirstInstalledClockAppElseTheSetAlarmScreen() throws Exception {
        installSampleApps();
        MainActivity main = startLauncher();
        final View screen = main.getWindow().getDecorView();
        // Waits for the clock's image view (id sqare) to get a drawable before tapping.
        assertTrue(idleUntil(() -> ((ImageView) shownCell(screen, "Clock").findViewById(R.id.sqare)).getDrawable() != null, 5));
        tap(shownCell(screen, "Clock"));
        // With no clock app installed, the tap falls back to the set-alarm screen.
        assertEquals(AlarmClock.ACTION_SET_ALARM, shadowOf(main).getNextStartedActivity().getAction());

        installApp("com.google.android.deskclock", "Desk clock");
        installApp("com.lge.clock", "LG clock");
        tap(shownCell(screen, "Clock"));
        // The LG clock is expected although the other clock was installed first, so install order
        // doesn't decide the pick.
        assertEquals("com.lge.clock", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }
}
