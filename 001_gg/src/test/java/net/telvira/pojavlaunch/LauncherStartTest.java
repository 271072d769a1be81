/*
 * Starts the app the way the home screen would and follows it from the first activity to the
 * launcher's main menu. The first activity is expected to forward to LauncherActivity and finish.
 * The settings fragment is then checked for showing the stored value and for going back to the
 * menu. Each test destroys its controller at the end.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start as Android runs it: the launcher icon's activity, the launcher, its main menu. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void launcherIconReachesTheMainMenu() {
        // Built with the MAIN action and LAUNCHER category, as a tap on the app icon sends it.
        TestStorageActivity icon = Robolectric.buildActivity(TestStorageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(icon).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(icon.isFinishing());

        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, next).setup();
        LauncherActivity launcher = controller.get();
        // The main menu is expected in the container fragment, with the Play button visible and an
        // account picker present.
        Fragment shown = launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        assertTrue(shown instanceof MainMenuFragment);
        View play = launcher.findViewById(R.id.play_button);
        assertNotNull(play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertNotNull(launcher.findViewById(R.id.account_spinner));
        // Taking the activity through pause, stop and destroy releases it before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsBackReturnsToTheMainMenu() {
        // Reuses the first activity's forwarding intent, so the launcher starts exactly as it
        // would from the icon.
        Intent next = shadowOf(Robolectric.buildActivity(TestStorageActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, next).setup();
        LauncherActivity launcher = controller.get();
        launcher.findViewById(R.id.settings_button).performClick();
        // Idling runs the posted fragment transaction before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        SeekBarPreference memory = settings.findPreference("allocation");
        // The memory slider must show the value held in LauncherPreferences.PREF_RAM_ALLOCATION.
        assertEquals(LauncherPreferences.PREF_RAM_ALLOCATION, memory.getValue());

        // The first preference on the screen acts as Back and must bring the main menu back.
        settings.getPreferenceScreen().getPreference(0).performClick(); // Back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof MainMenuFragment);
        controller.pause().stop().destroy();
    }
}
