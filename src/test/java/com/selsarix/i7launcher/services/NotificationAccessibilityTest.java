/*
 * Tests the notification badges on launcher cells. post() hands a notification-state accessibility
 * event for a package to a new NotificationAccessibility service and idles the main looper.
 * badge() and count() then look for badge_count_container in the drawn cell. The install, settle
 * and tap helpers come from PackageChangesReceiverTest. CallLogProvider is registered under the
 * call log authority, so the dock's Phone shortcut counts rows the test inserts. The tests turn
 * badges on through key_badges.
 */
package com.selsarix.i7launcher.services;

import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.broadcast;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.cellOf;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.shownCell;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.startSettled;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.tap;
import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.joinTheAppsThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class NotificationAccessibilityTest extends LauncherTest {

    @After
    public void finishTheAppsThreads() throws Exception {
        joinTheAppsThreads();
    }

    /** A notification posted by the package, as the system hands it to the accessibility service. */
    static void post(String packageName) {
        // Each post uses a fresh service instance, and 500 ms of looper time lets the launcher
        // handle the event.
        NotificationAccessibility service = Robolectric.buildService(NotificationAccessibility.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        // An empty Notification is attached as the event's parcelable data.
        event.setParcelableData(new Notification());
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The badge of the home screen's cell labelled so, or null. */
    static View badge(View screen, String label) {
        View cell = shownCell(screen, label);
        // Null both when no cell has that label and when the cell has no badge view.
        return cell == null ? null : cell.findViewById(R.id.badge_count_container);
    }

    @Test
    public void aNotificationTurnsTheCellIntoItsBadgeCellUntilTheAppIsOpened() throws Exception {
        installSampleApps();
        installApp("com.viber.voip", "Viber");
        PreferencesHelper.putPref(R.string.key_badges, true);
        final MainActivity main = startSettled();
        final View screen = main.getWindow().getDecorView();
        // The added package's cell must be drawn, and without a badge, before any notification is
        // posted.
        assertTrue(idleUntil(() -> shownCell(screen, "Viber") != null, 5));
        assertNull(badge(screen, "Viber"));

        // One notification turns the cell into its badge variant, which also carries an icon_x
        // view.
        post("com.viber.voip");
        assertTrue(idleUntil(() -> badge(screen, "Viber") != null, 5));
        assertTrue(shownCell(screen, "Viber").findViewById(R.id.icon_x) != null);

        // Opening the app launches its package, and the cell returns to a view without a badge.
        tap(shownCell(screen, "Viber"));
        assertEquals("com.viber.voip", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(idleUntil(() -> shownCell(screen, "Viber") != null && badge(screen, "Viber") == null, 5));
    }

    /** The count the badge of the cell labelled so shows, or null. */
    static String count(View screen, String label) {
        View badge = badge(screen, label);
        // The badge container is read as a TextView holding the count.
        return badge == null ? null : ((TextView) badge).getText().toString();
    }

    @Test
    public void aBadgeShowsItsCountOnAHomePageAndInAFolder() throws Exception {
        installSampleApps();
        installApp("com.viber.voip", "Viber");
        installApp("com.skype.raider", "Skype");
        PreferencesHelper.putPref(R.string.key_badges, true);
        final MainActivity main = startSettled();
        final View screen = main.getWindow().getDecorView();
        // Another Social app joins Skype's cell, which becomes a folder.
        installApp("com.instagram.android", "Instagram");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.instagram.android", false);
        // Three notifications for each of two packages. The cell on a home page shows 3, and the
        // other, now inside the Social folder, shows 3 in the enlarged folder view.
        for (int i = 0; i < 3; i++) {
            post("com.viber.voip");
            post("com.skype.raider");
        }
        assertTrue(idleUntil(() -> "3".equals(count(screen, "Viber")), 5));
        // Tapping the Social cell opens the folder, and the enlarged folder view is searched by
        // label.
        tap(shownCell(screen, "Social"));
        assertEquals("3", count(main.findViewById(R.id.enlarge_folder), "Skype"));
    }

    @Test
    public void noBadgeForAPackageOffTheListOrWithBadgesOff() throws Exception {
        installSampleApps();
        startLauncher();
        // Badges are still off, so even a listed package keeps isLocked false; isLocked is the
        // flag these tests take to mean a badge.
        post("com.whatsapp");
        assertFalse(cellOf("com.whatsapp").apps.get(0).isLocked);
        PreferencesHelper.putPref(R.string.key_badges, true);
        // With badges on, a package not on the list still gets none, while the listed package then
        // does.
        post("com.example.notes");
        assertFalse(cellOf("com.example.notes").apps.get(0).isLocked);
        post("com.whatsapp");
        assertTrue(cellOf("com.whatsapp").apps.get(0).isLocked);
    }

    /** The call log, a table the query's selection runs against. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create opens an in-memory database, with null as the cursor factory; its
         * rows last as long as the provider.
         */
        final SQLiteDatabase calls = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Only the two columns the tests write and query: the call type and the new flag.
            calls.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, new INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored and no grouping is applied; the caller's selection and arguments
            // run against the single calls table.
            return calls.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri rather than one naming the new row.
            calls.insert("calls", null, values);
            return uri;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return calls.update("calls", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Inserts one row with the given call type and new flag.
     */
    static void call(CallLogProvider log, int type, int isNew) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, isNew);
        log.insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void thePhoneShortcutShowsItsNewMissedCallsWhenTapped() throws Exception {
        // Registered under CallLog.AUTHORITY so queries on CallLog.Calls.CONTENT_URI reach it. Of
        // the three rows, only the first is both missed and new.
        CallLogProvider log = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        call(log, CallLog.Calls.MISSED_TYPE, 1);
        call(log, CallLog.Calls.MISSED_TYPE, 0);
        call(log, CallLog.Calls.INCOMING_TYPE, 1);
        PreferencesHelper.putPref(R.string.key_badges, true);
        MainActivity main = startLauncher();
        final View dock = main.findViewById(R.id.bottomRecyclerView);
        assertNull(badge(dock, "Phone"));

        // The badge appears only after the Phone shortcut is tapped; before that, the dock shows
        // none.
        tap(shownCell(dock, "Phone"));
        assertTrue(idleUntil(() -> badge(dock, "Phone") != null, 5));
        ContentValues seen = new ContentValues();
        seen.put(CallLog.Calls.NEW, 0);
        // Marks every call as seen (new = 0), so the next tap must clear the badge.
        log.update(CallLog.Calls.CONTENT_URI, seen, null, null);
        tap(shownCell(dock, "Phone"));
        assertTrue(idleUntil(() -> shownCell(dock, "Phone") != null && badge(dock, "Phone") == null, 5));
    }
}
