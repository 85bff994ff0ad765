package com.selsarix.i7launcher.helpers;

import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.joinTheAppsThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.LoadingActivity;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

public class IconThemeManagerTest extends LauncherTest {

    static final String THEME = "com.selsarix.i7launcher.theme.flat";

    /**
     * The theme package's resources as Robolectric's package manager hands them out: the names the
     * theme has stand for the launcher's own art, every other name is missing (0).
     */
    public static class ThemeResources extends Resources {
        final Map<String, Integer> names = new HashMap<>();

        ThemeResources(Resources own) {
            super(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String packageName) {
            Integer id = THEME.equals(packageName) ? names.get(type + "/" + name) : null;
            return id == null ? 0 : id;
        }
    }

    static void installTheme(Resources own) {
        installApp(THEME, "Flat icons");
        ThemeResources theme = new ThemeResources(own);
        theme.names.put("drawable/ic_call", R.drawable.ic_cam);
        theme.names.put("drawable/main_bg2", R.drawable.ic_star);
        theme.names.put("color/iconLabelColor", R.color.calendar_text);
        ShadowPackageManager.resources.put(THEME, theme);
    }

    @After
    public void backToTheDefaultTheme() throws Exception {
        joinTheAppsThreads();
        // The theme's fields are static and would outlive the test in this process.
        IconThemeManager.currentTheme = null;
        IconThemeManager.iconLabelColor = 0xffffffff;
    }

    @Test
    public void aThemeAppsResultAppliesItsArtAndAnUninstalledThemeFallsBackOnTheNextStart() throws Exception {
        installSampleApps();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        installTheme(app.getResources());
        MainActivity main = startLauncher();
        AppInfo phone = app.getAppGroups().get(0).get(0).apps.get(0);
        AppInfo mail = app.getAppGroups().get(0).get(1).apps.get(0);
        String own = "android.resource://" + main.getPackageName() + "/";
        assertEquals(own + R.drawable.ic_call, phone.iconUri);
        final WallpaperManager wallpaper = WallpaperManager.getInstance(main);
        final Bitmap before = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);

        // The theme app starts the launcher with its id, then its result for request 4 arrives.
        Intent start = packageManager().getLaunchIntentForPackage(main.getPackageName()).putExtra("themeid", THEME);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, start).setup().get();
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        lifecycle.callActivityOnPause(main);
        lifecycle.callActivityOnNewIntent(main, shadowOf(loading).getNextStartedActivity());
        lifecycle.callActivityOnResume(main);
        shadowOf(main).callOnActivityResult(4, Activity.RESULT_OK, null);
        assertEquals(THEME, PreferencesHelper.getString(R.string.key_icon_theme, null));
        assertEquals("android.resource://" + THEME + "/" + R.drawable.ic_cam, phone.iconUri);
        assertEquals(own + R.drawable.ic_mail, mail.iconUri);
        assertEquals(main.getResources().getColor(R.color.calendar_text), IconThemeManager.iconLabelColor);
        assertTrue(idleUntil(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != before, 5));

        // Uninstalled, the theme gives way to the default on the next start.
        shadowOf(packageManager()).removePackage(THEME);
        lifecycle.callActivityOnPause(main);
        lifecycle.callActivityOnStop(main);
        lifecycle.callActivityOnRestart(main);
        lifecycle.callActivityOnStart(main);
        lifecycle.callActivityOnResume(main);
        assertEquals(main.getPackageName(), PreferencesHelper.getString(R.string.key_icon_theme, null));
        assertEquals(own + R.drawable.ic_call, phone.iconUri);

        // Installed again, the result for request 3 applies the first installed theme.
        installTheme(app.getResources());
        shadowOf(main).callOnActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(THEME, PreferencesHelper.getString(R.string.key_icon_theme, null));
        assertEquals("android.resource://" + THEME + "/" + R.drawable.ic_cam, phone.iconUri);
    }
}
