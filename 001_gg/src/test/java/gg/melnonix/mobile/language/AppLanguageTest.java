/*
 * Checks that choosing Turkish in the settings screen changes LanguageManager's answer, the
 * launcher's labels and the installed default controls file. The test first writes the English
 * controls asset to Tools.CTRLDEF_FILE and stores an unknown language choice. It then opens
 * settings from the launcher, sets the ListPreference value and idles the main looper so the
 * change is handled. A second launcher must show the Turkish Play label, and the controls file is
 * polled until it equals the default.json asset.
 */
package gg.melnonix.mobile.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The language setting: Turkish chosen in the settings, the launcher and the untouched default controls follow. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {

    /**
     * Reads a whole asset as UTF-8 text; try-with-resources closes the stream even when reading
     * fails.
     */
    private static String asset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void tearDown() {
        HomeStandIns.closeActivities();
    }

    @Test
    public void turkishFromTheSettingsReachesTheLauncherAndTheControls() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The parent directory is created before Tools.write puts the English default controls at
        // this path.
        File controls = new File(Tools.CTRLDEF_FILE);
        controls.getParentFile().mkdirs();
        Tools.write(controls.getAbsolutePath(), asset(app, "default_en.json"));

        // An unknown stored choice is automatic, which follows the phone (English here).
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LanguageManager.KEY_CHOICE, "xx").commit();
        assertFalse(LanguageManager.isTurkish(app));

        LauncherActivity home = HomeStandIns.launcher(null);
        home.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings root fragment is found by its "ROOT" tag after the settings button's click
        // has been idled through.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                home.getSupportFragmentManager().findFragmentByTag("ROOT");
        ListPreference language = settings.findPreference(LanguageManager.KEY_CHOICE);
        // The first entry of the language list must name English.
        assertTrue(language.getEntries()[0].toString().contains("English"));
        // Setting the value goes through the preference as a user choice would, and the looper
        // idle lets its change handling run.
        language.setValue(AppLanguage.TURKISH);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LanguageManager.isTurkish(app));
        LauncherActivity again = HomeStandIns.launcher(null);
        assertEquals("Oyna", ((TextView) again.findViewById(R.id.play_button)).getText().toString());

        // The untouched English default becomes the Turkish one.
        long end = System.currentTimeMillis() + 10000;
        // The controls file changes some time after setValue returns, so it is polled every 20 ms
        // for up to 10 seconds. The assertion after the loop still fails with both texts shown if
        // it never matched.
        while (!Tools.read(controls.getAbsolutePath()).equals(asset(app, "default.json")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(asset(app, "default.json"), Tools.read(controls.getAbsolutePath()));
    }
}
