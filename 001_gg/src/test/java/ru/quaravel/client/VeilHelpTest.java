package ru.quaravel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaravel.client.VeilTests.await;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.quaravel.VeilUpdateServer;

/** Help and settings: compatibility mode, edit controls, control preset, share the log, about. */
@RunWith(RobolectricTestRunner.class)
public class VeilHelpTest {
    private VeilUpdateServer origin;
    private VeilActivity activity;

    @Before public void setUp() throws Exception {
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
        // The archive must be published before the activity is built, because the preparation that
        // begins during setup fetches it from this origin.
        origin.publishArchive();
    }

    @After public void tearDown() throws Exception { origin.close(); }

    /**
     * Opens the help dialog, clicks the list item at that index and returns whichever dialog is
     * latest afterwards. That is the item's own confirmation or sub-list when it opens one, and
     * otherwise the help dialog itself.
     */
    private AlertDialog help(int item) {
        VeilTests.button(activity, "Помощь и настройки").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Polls through await until the ready flag is set and the preparing flag is cleared in
     * VeilActivity's statics.
     */
    private void awaitPreparation() throws InterruptedException {
        await(() -> VeilTests.flag("ready") && !VeilTests.flag("preparing"), "the preparation");
    }

    @Test public void helpItemsChangeSettingsAndOpenScreens() throws Exception {
        activity = Robolectric.buildActivity(VeilActivity.class).setup().get();
        // The first start's intent is consumed here, so the later null and class-name checks see
        // only the intents that the help items cause.
        await(() -> shadowOf(activity).getNextStartedActivity() != null, "the first start");

        // Confirming item 0 turns on compatibility mode, which also sets the alternate-surface
        // preference and runs a new preparation.
        help(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPreparation();
        assertTrue(LauncherPreferences.DEFAULT_PREF.getBoolean("veil.compatibility", false));
        assertTrue(LauncherPreferences.PREF_USE_ALTERNATE_SURFACE);

        help(1);
        assertEquals(CustomControlsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Item 2 opens a preset list, and choosing its second entry selects the original preset.
        // The profile's control file then follows that choice.
        shadowOf(help(2)).clickOnItem(1);
        awaitPreparation();
        assertEquals("original", VeilControls.currentPreset(LauncherPreferences.DEFAULT_PREF));
        assertEquals("QuaraVel-original.json", LauncherProfiles.mainProfileJson.profiles.get("QuaraVel").controlFile);
        // A settings change prepares again without starting the game.
        assertNull(shadowOf(activity).getNextStartedActivity());

        help(3);
        assertEquals(VeilLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The about item's view intent appears only after its positive button is clicked and the
        // main looper is idled.
        help(4).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(Uri.parse("https://misthaven.example/android-source/"), about.getData());
    }
}
