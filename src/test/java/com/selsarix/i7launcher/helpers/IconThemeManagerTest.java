package com.selsarix.i7launcher.helpers;

import static com.selsarix.i7launcher.receivers.PackageChangesReceiverTest.joinTheAppsThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.selsarix.i7launcher.ui.activities.dialogs.DialogActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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

    /** Answers the theme dialog MainActivity started for requestCode with the given button. */
    static void answer(MainActivity main, int requestCode, int button) {
        ShadowActivity.IntentForResult asked;
        // Screens started without a request, such as the first run's HOME, are passed over.
        do asked = shadowOf(main).getNextStartedActivityForResult();
        while (asked.requestCode == -1);
        assertEquals(requestCode, asked.requestCode);
        assertEquals(DialogActivity.class.getName(), asked.intent.getComponent().getClassName());
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, asked.intent).setup().get();
        dialog.findViewById(button).performClick();
        shadowOf(main).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);
    }

    @Test
    public void anOfferedThemeAppliesItsArtAndAnUninstalledThemeFallsBackOnTheNextStart() throws Exception {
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

        // The first launch offers the theme installed before the launcher (request 3); accepted,
        // its art is applied, saved and drawn.
        Object shownPages = main.getViewPager().getAdapter();
        answer(main, 3, R.id.button_positive);
        assertEquals(THEME, PreferencesHelper.getString(R.string.key_icon_theme, null));
        assertEquals("android.resource://" + THEME + "/" + R.drawable.ic_cam, phone.iconUri);
        assertEquals(own + R.drawable.ic_mail, mail.iconUri);
        assertEquals(main.getResources().getColor(R.color.calendar_text), IconThemeManager.iconLabelColor);
        assertNotSame(shownPages, main.getViewPager().getAdapter());
        assertTrue(idleUntil(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != before, 5));

        // Uninstalled, the theme gives way to the default on the next start.
        shadowOf(packageManager()).removePackage(THEME);
        restart(main);
        assertEquals(main.getPackageName(), PreferencesHelper.getString(R.string.key_icon_theme, null));
        assertEquals(own + R.drawable.ic_call, phone.iconUri);

        // Installed again, the theme app starts the launcher with its id and asks (request 4):
        // cancelled, nothing changes; accepted, the theme is applied.
        installTheme(app.getResources());
        Instrumentation lifecycle = ShadowInstrumentation.getInstrumentation();
        Intent start = packageManager().getLaunchIntentForPackage(main.getPackageName()).putExtra("themeid", THEME);
        for (int button : new int[]{R.id.button_negative, R.id.button_positive}) {
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, start).setup().get();
            lifecycle.callActivityOnPause(main);
            lifecycle.callActivityOnNewIntent(main, shadowOf(loading).getNextStartedActivity());
            lifecycle.callActivityOnResume(main);
            answer(main, 4, button);
            assertEquals(button == R.id.button_positive ? THEME : main.getPackageName(),
                    PreferencesHelper.getString(R.string.key_icon_theme, null));
        }
        assertEquals("android.resource://" + THEME + "/" + R.drawable.ic_cam, phone.iconUri);
    }
}
