/*
 * Covers the dialog activities: the set-as-default screen and the after-push prompt, which open
 * the system home chooser, and the generic DialogActivity driven by intent extras. Tests register
 * a second home app so that the chooser would show, then read started intents from the application
 * shadow in order. Because the helpers consume that queue, they must be called in the order the
 * tests use. Opening the chooser must also leave Fake2Activity disabled, which
 * assertHomeChoiceOpened checks.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selsarix.i7launcher.LauncherTest;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.ui.activities.Fake2Activity;
import com.selsarix.i7launcher.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class DialogsTest extends LauncherTest {

    /** Another home app is installed and none is the default: the system asks which to use. */
    private static void installOtherHomeWithNoDefault() {
        // Registers an activity with a MAIN, HOME and DEFAULT filter, and turns the chooser flag
        // on.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(packageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager()).addIntentFilterForActivity(home, filter);
        shadowOf(packageManager()).setShouldShowActivityChooser(true);
    }

    /** The next activity started for the given class, skipping the others. */
    private static Intent nextStarted(Class<?> cls) {
        // Pulls intents off the started queue, discarding those whose component is absent or of
        // another class, and returns null once the queue is empty; skipped intents are lost.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        }
        return null;
    }

    /**
     * Empties the queue so that later reads see only what the following steps start.
     */
    private static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /**
     * The very next started activity must be a home intent with no package set, so that the system
     * resolves it, and Fake2Activity must be disabled.
     */
    private static void assertHomeChoiceOpened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME) && intent.getPackage() == null);
        ComponentName fake = new ComponentName(RuntimeEnvironment.getApplication(), Fake2Activity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager().getComponentEnabledSetting(fake));
    }

    @Test
    public void setAsDefaultOpensTheHomeChoiceThenOnceMoreWithoutTopBar() throws Exception {
        installSampleApps();
        installOtherHomeWithNoDefault();
        startLauncher();
        ActivityController<SetAsDefaultActivity> first =
                Robolectric.buildActivity(SetAsDefaultActivity.class, nextStarted(SetAsDefaultActivity.class)).setup();
        // The first instance shows the top bar; the chooser opens only after up to 1 s of idling.
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.topBar).getVisibility());
        drainStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertHomeChoiceOpened();

        // Back from the choice with the launcher still not the default: it closes and opens once more.
        first.pause().resume();
        // Resuming while the launcher is still not the default finishes this instance and starts a
        // second one, whose top bar is invisible.
        assertTrue(first.get().isFinishing());
        first.stop().destroy();
        ActivityController<SetAsDefaultActivity> second =
                Robolectric.buildActivity(SetAsDefaultActivity.class, nextStarted(SetAsDefaultActivity.class)).setup();
        assertEquals(View.INVISIBLE, second.get().findViewById(R.id.topBar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertHomeChoiceOpened();
        // Resuming the second instance again starts no third one.
        second.pause().resume().pause().stop().destroy();
        assertNull(nextStarted(SetAsDefaultActivity.class));
    }

    @Test
    public void afterPushPromptOpensTheHomeChoiceOrCloses() throws Exception {
        installSampleApps();
        installOtherHomeWithNoDefault();
        // The static flag is set before the start; starting the launcher clears it and starts the
        // prompt.
        MainActivity.sShowAfterPushDialog = true;
        startLauncher();
        Intent intent = nextStarted(DialogAfterPushActivity.class);
        assertFalse(MainActivity.sShowAfterPushDialog);

        Activity prompt = Robolectric.buildActivity(DialogAfterPushActivity.class, intent).setup().get();
        drainStarted();
        // Set-as-default opens the chooser and finishes; on a new prompt, the close button
        // finishes with nothing started.
        prompt.findViewById(R.id.set_as_default_button).performClick();
        assertHomeChoiceOpened();
        assertTrue(prompt.isFinishing());

        prompt = Robolectric.buildActivity(DialogAfterPushActivity.class, intent).setup().get();
        prompt.findViewById(R.id.button_x).performClick();
        assertTrue(prompt.isFinishing());
        assertNull(shadowOf(prompt).getNextStartedActivity());
    }

    private static DialogActivity dialog(String title) {
        // Builds a DialogActivity with a title, text, button labels and an icon resource id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
                .putExtra("title", title).putExtra("text", "All apps go back to the dock")
                .putExtra("positiveText", "Yes").putExtra("negativeText", "No")
                .putExtra("iconUri", R.drawable.ic_boost);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    @Test
    public void dialogShowsItsExtrasAndSetsTheResults() {
        DialogActivity d = dialog("Reset?");
        assertEquals("Reset?", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals("All apps go back to the dock", ((TextView) d.findViewById(R.id.text)).getText().toString());
        assertEquals("Yes", ((TextView) d.findViewById(R.id.button_positive)).getText().toString());
        assertEquals("No", ((TextView) d.findViewById(R.id.button_negative)).getText().toString());
        assertEquals(R.drawable.ic_boost, shadowOf(((android.widget.ImageView) d.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // Positive sets RESULT_OK; negative and the X set RESULT_CANCELED, and each finishes.
        d.findViewById(R.id.button_positive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());

        d = dialog("Reset?");
        d.findViewById(R.id.button_negative).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        d = dialog("Reset?");
        d.findViewById(R.id.icon_x).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());

        // The exit dialog: the X and Back confirm.
        String exit = RuntimeEnvironment.getApplication().getString(R.string.setting_exit_title);
        // The X's result depends on whether the title equals the exit string resource.
        d = dialog(exit);
        d.findViewById(R.id.icon_x).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        d = dialog(exit);
        d.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());

        // No extras: it closes at once.
        assertTrue(Robolectric.buildActivity(DialogActivity.class).setup().get().isFinishing());
    }
}
