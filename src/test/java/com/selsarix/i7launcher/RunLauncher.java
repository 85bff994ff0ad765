package com.selsarix.i7launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.selsarix.i7launcher.ui.activities.LoadingActivity;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start command (not part of the suite): `mvn -q test -Dtest=RunLauncher`. Installs the sample
 * apps, starts the app from its LAUNCHER entry as a phone would, taps Go, lets the first run finish,
 * follows the HOME intent, opens a folder and the shortcuts' screens, and draws each screen it
 * reaches to target/screens/*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunLauncher extends LauncherTest {

    @Test
    public void run() throws Exception {
        installSampleApps();
        final LoadingActivity loading = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        draw(loading, "1-intro");
        loading.findViewById(R.id.initBtnGo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        draw(loading, "2-loading");
        if (!idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null, 30))
            throw new AssertionError("the first run never opened the home screen");
        final MainActivity main = (MainActivity) follow(loading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        draw(main, "3-home");
        main.getViewPager().setCurrentItem(main.getViewPager().getCurrentItem() + 1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        draw(main, "4-home-page-2");

        tap(main, "Games");
        draw(main, "5-folder");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.getViewPager().setCurrentItem(main.getViewPager().getCurrentItem() - 1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String[][] shortcuts = {{"All Apps", "6-all-apps"}, {"Be Settings", "7-settings"}, {"Hide Apps", "8-hide-apps"}, {"Booster", "9-booster"}};
        for (String[] shortcut : shortcuts) {
            while (shadowOf(main).getNextStartedActivity() != null) ;
            tap(main, shortcut[0]);
            if (idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10)) {
                Activity screen = follow(main);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                draw(screen, shortcut[1]);
            }
        }
    }

    /** Taps the home screen's cell that shows the label. */
    private static void tap(MainActivity main, String label) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View cell = found.get(0);
        while (!(cell.getParent() instanceof RecyclerView))
            cell = (View) cell.getParent();
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Draws the activity's window to target/screens/NAME.png. */
    public static void draw(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A window that shows the wallpaper is drawn over it, as the phone's screen composes them.
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0) {
            Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            if (wallpaper != null) {
                canvas.drawBitmap(wallpaper, null, new Rect(0, 0, root.getWidth(), root.getHeight()), null);
            }
        }
        root.draw(canvas);
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
