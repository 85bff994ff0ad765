package com.selsarix.i7launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.selsarix.i7launcher.categories.PlayStoreFetcher;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.ui.activities.LoadingActivity;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.store.StoreServer;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's tests: a phone-sized screen, the store stand-in on this machine, a few
 * installed sample apps, and the app started as a phone starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = LauncherTest.Wallpaper.class)
public abstract class LauncherTest {

    /** Sample apps: package and label; the first two are known to the category database. */
    public static final String[][] SAMPLE_APPS = {
            {"com.whatsapp", "WhatsApp"}, {"com.king.candycrushsaga", "Candy Crush"},
            {"com.example.notes", "Notes"}, {"com.example.chess", "Chess"},
            {"com.example.weather", "Weather"}, {"com.example.radio", "Radio"},
            {"com.example.bank", "Bank"}, {"com.example.reader", "Reader"}};

    protected StoreServer store;

    /** Robolectric's WallpaperManager gives no drawable; a phone gives the wallpaper set, screen-sized. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            Bitmap screen = Bitmap.createBitmap(ScreenParams.getScreenWidthPx(), ScreenParams.getScreenHeightPx(), Bitmap.Config.ARGB_8888);
            Bitmap set = getBitmap(WallpaperManager.FLAG_SYSTEM);
            if (set != null)
                new Canvas(screen).drawBitmap(set, null, new Rect(0, 0, screen.getWidth(), screen.getHeight()), null);
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), screen);
        }
    }

    private Set<Thread> threadsBefore;

    @Before
    public void startStore() throws Exception {
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        store = new StoreServer();
        PlayStoreFetcher.storeUrl = store.detailsUrl();
    }

    @After
    public void stopStoreAndClearPicasso() throws Exception {
        store.stop();
        // The app's worker threads (loading, fetching, saving) reach the shared context, which the
        // next test's application replaces: they end here, so none writes into the next test. An
        // interrupted thread may still save or start another, so each is waited for in turn.
        Set<Thread> seen = threadsBefore;
        for (boolean found = true; found; ) {
            found = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.interrupt();
                    thread.join(20_000);
                    found = true;
                }
            }
        }
        // The app sets Picasso's process-wide instance once per process; each test starts the app
        // anew in the same JVM.
        // Sticky events, the smart-sorting flag and a pending removal live in the process, which a
        // phone would have started anew.
        EventBus.getDefault().removeAllStickyEvents();
        LauncherDataHelper.smartSortingShown = false;
        MainActivity.sUserAcceptedRemoving = false;
        MainActivity.sPendingCellPoint = null;
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    public static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** Installs an app with one launcher activity, as the system would. */
    public static void installApp(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ActivityInfo activity = shadowOf(packageManager()).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.applicationInfo.icon = android.R.drawable.star_big_on;
        shadowOf(packageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Removes an app installed by installApp, as the system would. */
    public static void uninstallApp(String packageName) {
        shadowOf(packageManager()).clearIntentFilterForActivity(new ComponentName(packageName, packageName + ".MainActivity"));
        shadowOf(packageManager()).removePackage(packageName);
    }

    public static void installSampleApps() {
        for (String[] app : SAMPLE_APPS) {
            installApp(app[0], app[1]);
        }
    }

    /** Runs the main looper's work, letting background threads post theirs, until the condition holds. */
    public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** The app's LAUNCHER entry, resolved through the manifest. */
    public static LoadingActivity launch() {
        Intent intent = packageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
    }

    /** The activity leaves the foreground and comes back, as when a screen over it finishes. */
    public static void restart(Activity activity) {
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        lifecycle.callActivityOnPause(activity);
        lifecycle.callActivityOnStop(activity);
        lifecycle.callActivityOnRestart(activity);
        lifecycle.callActivityOnStart(activity);
        lifecycle.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The activity the given one started, built from its intent as the system resolves it. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo target = packageManager().resolveActivity(intent, 0);
        try {
            Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first start as on a phone: the LAUNCHER entry, Go once the intro has played, the first
     * run, then the HOME intent to the home screen.
     */
    public static MainActivity startLauncher() throws Exception {
        final LoadingActivity loading = launch();
        if (loading.isFinishing())
            return (MainActivity) follow(loading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        loading.findViewById(R.id.initBtnGo).performClick();
        if (!idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null, 30))
            throw new AssertionError("the first run never opened the home screen");
        MainActivity main = (MainActivity) follow(loading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }
}
