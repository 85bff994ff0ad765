/*
 * Robolectric tests of the booster cell. Memory figures set on the shadow ActivityManager drive
 * the cell's percentage text, text colour and donut progress. A tap kills background processes,
 * stores the result in the default SharedPreferences under the keyLastBoost keys and starts
 * BoosterDialogActivity. A second tap soon after a stored boost only shows a toast. The cell is
 * found by a depth-first walk of the window's views, and taps go to the ancestor carrying the
 * view-holder tag.
 */
package com.selsarix.i7launcher.ui.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.activities.dialogs.BoosterDialogActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The booster cell on the home screen's constant page. */
public class CustomBoosterViewTest extends LauncherTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The phone's memory in MB. */
    private static void memory(long availableMb, long totalMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Shifting left by 20 multiplies by 2^20, turning MB into bytes: 64 MB becomes 67,108,864.
        info.availMem = availableMb << 20;
        info.totalMem = totalMb << 20;
        shadowOf(activityManager()).setMemoryInfo(info);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        // Pid 0 and the process name as its only package; the importance decides whether the
        // booster may kill it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, 0, new String[] {name});
        process.importance = importance;
        return process;
    }

    private static CustomBoosterView find(View v) {
        // Depth-first in child order; the first CustomBoosterView found wins, and null means none
        // is in the tree.
        if (v instanceof CustomBoosterView)
            return (CustomBoosterView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CustomBoosterView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static CustomBoosterView cell(MainActivity main) {
        return find(main.getWindow().getDecorView());
    }

    private static void tap(View cell) {
        // The click handler sits on the cell view that holds the tagViewHolder tag, so the walk
        // climbs parents until it reaches that view.
        while (cell.getTag(R.string.tagViewHolder) == null)
            cell = (View) cell.getParent();
        cell.performClick();
    }

    private static String shown(CustomBoosterView cell) {
        return ((TextView) cell.findViewById(R.id.item_text_percentage)).getText().toString();
    }

    private static int colour(CustomBoosterView cell) {
        return ((TextView) cell.findViewById(R.id.item_text_percentage)).getCurrentTextColor();
    }

    private static int colourOf(int res) {
        return ContextCompat.getColor(app(), res);
    }

    @Test
    public void cellShowsTheMemoryInUseInItsColour() throws Exception {
        memory(64, 1024);
        installSampleApps();
        MainActivity main = startLauncher();
        CustomBoosterView cell = cell(main);
        // 64 of 1024 MB free leaves 960 used, and 960/1024 = 93.75 is shown as 93%, so the
        // fraction is dropped; that level is red.
        assertEquals("93%", shown(cell));
        assertEquals(colourOf(R.color.booster_progress_red), colour(cell));
        assertEquals(93, ((DonutProgress) cell.findViewById(R.id.item_donut_progress)).getProgress());
        // Each row holds the free MB, the expected colour resource and the percent. 128 free gives
        // 896/1024 = 87.5, so 87 and orange; 512 gives 50 and green.
        long[][] readings = {{128, R.color.booster_progress_orange, 87}, {512, R.color.booster_progress_green, 50}};
        for (long[] reading : readings) {
            memory(reading[0], 1024);
            RecyclerView page = (RecyclerView) cell.getParent();
            while (!(page instanceof RecyclerView))
                page = (RecyclerView) page.getParent();
            // The cell doesn't re-read memory by itself, so the page's adapter is told to rebind
            // it; the loop above climbs from the cell to its RecyclerView.
            page.getAdapter().notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
            // Rebinding can hand back a different view, so the cell is found again.
            cell = cell(main);
            assertEquals(reading[2] + "%", shown(cell));
            assertEquals(colourOf((int) reading[1]), colour(cell));
        }
    }

    @Test
    public void tapKillsBackgroundProcessesSavesTheFiguresAndShowsTheResult() throws Exception {
        memory(128, 1024);
        shadowOf(activityManager()).setProcesses(Arrays.asList(
                process("com.example.chess", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.whatsapp", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        installSampleApps();
        final MainActivity main = startLauncher();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        CustomBoosterView cell = cell(main);
        tap(cell);
        // The boost finishes only after further looper work, so this polls until an activity is
        // started.
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20));
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(app(), BoosterDialogActivity.class), result.getComponent());
        assertTrue(result.getStringExtra("extraStringFreed").matches("\\d+ MB"));
        // Only the cached chess process is killed; the foreground one is left.
        assertEquals("com.example.chess", shadowOf(activityManager()).getBackgroundPackage());

        int saved = prefs().getInt("keyLastBoostPercentage", -1);
        // The stored percentage must be between 0 and 70, below the 87% in use before the boost.
        assertTrue(saved > 0 && saved < 70);
        assertTrue(System.currentTimeMillis() - prefs().getLong("keyLastBoostTime", 0) < 60000);
        assertTrue(prefs().getLong("keyLastBoostFreed", 0) > 50);
        // The cell now shows the boost's figure.
        assertEquals(saved + "%", shown(cell));
        assertEquals(colourOf(R.color.booster_progress_green), colour(cell));
    }

    @Test
    public void secondTapWithinFiveMinutesIsTooSoon() throws Exception {
        // Stores a boost made one minute ago at 40%; commit writes it before launch, so the cell
        // starts at 40% in green.
        prefs().edit().putLong("keyLastBoostTime", System.currentTimeMillis() - 60000).putInt("keyLastBoostPercentage", 40).commit();
        memory(128, 1024);
        shadowOf(activityManager()).setProcesses(Arrays.asList(
                process("com.example.chess", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
        installSampleApps();
        MainActivity main = startLauncher();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        CustomBoosterView cell = cell(main);
        assertEquals("40%", shown(cell));
        assertEquals(colourOf(R.color.booster_progress_green), colour(cell));
        tap(cell);
        // After eight seconds the tap has shown only the too-soon toast: no dialog starts and
        // nothing is killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(app().getString(R.string.dialog_not_enough_time), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(activityManager()).getBackgroundPackage());
    }
}
