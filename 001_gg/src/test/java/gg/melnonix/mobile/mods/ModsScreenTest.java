/*
 * Drives the mods screen opened from the home card's mods row. minimapOn waits for the home
 * content and a two-row mods list, finds the Minimap row by its title, switches it on and presses
 * apply. One test expects the applied toast and both minimap.jar and projects-core.jar in the
 * Projects profile's mods folder. The other first makes the mirror serve a different minimap jar,
 * then expects the failed toast and no minimap.jar. Each test gets a fresh HomeMirrors, which is
 * closed after the activities.
 */
package gg.melnonix.mobile.mods;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.join.ProjectsProfile;

import java.io.File;

import net.telvira.pojavlaunch.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.home.HomeMirrors;

/** The mods screen from the home card's mods row: an optional item switched on and applied; a forged jar is refused. */
@RunWith(RobolectricTestRunner.class)
public class ModsScreenTest {
    private HomeMirrors mirrors;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        HomeStandIns.pointAt(app, mirrors);
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
    }

    /** Opens the mods screen and switches the minimap on. */
    private LauncherActivity minimapOn() throws InterruptedException {
        LauncherActivity home = HomeStandIns.launcher(null);
        await(() -> ((TextView) home.findViewById(R.id.projects_news_title)).getText().length() > 0, "the content");
        home.findViewById(R.id.projects_mods_row).performClick();
        // The list view exists only once the screen is shown, so it is checked for null before its
        // child count of 2 is read.
        await(() -> home.findViewById(R.id.projects_mods_list) != null
                && ((LinearLayout) home.findViewById(R.id.projects_mods_list)).getChildCount() == 2, "the mods");
        LinearLayout list = home.findViewById(R.id.projects_mods_list);
        View minimap = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by title text rather than by position, because the list's order is
            // not fixed by this test.
            if ("Minimap".equals(((TextView) row.findViewById(R.id.projects_mod_title)).getText().toString())) minimap = row;
        }
        CompoundButton toggle = minimap.findViewById(R.id.projects_mod_switch);
        // The minimap starts switched off, and turning it on must enable the apply button.
        assertFalse(toggle.isChecked());
        toggle.setChecked(true);
        View apply = home.findViewById(R.id.projects_mods_apply);
        assertTrue(apply.isEnabled());
        apply.performClick();
        return home;
    }

    @Test
    public void anOptionalModIsSwitchedOnAndApplied() throws Exception {
        minimapOn();
        File mods = new File(ProjectsProfile.gameDir(), "mods");
        await(() -> app.getString(R.string.projects_mods_applied).equals(ShadowToast.getTextOfLatestToast()), "the apply");
        assertTrue(new File(mods, "minimap.jar").isFile());
        assertTrue(new File(mods, "projects-core.jar").isFile());
    }

    @Test
    public void aForgedModIsRefused() throws Exception {
        // Takes the first download URL of the second file in the "projects" manifest and strips
        // the mirror's base, leaving the path the mirror serves that jar under.
        String minimap = mirrors.manifests.get("projects").getAsJsonArray("files").get(1).getAsJsonObject()
                .getAsJsonArray("downloads").get(0).getAsString().replace(mirrors.base(), "");
        // A jar built with the content "forged" is served at that path before the screen opens, so
        // the apply downloads it instead of the listed minimap.
        mirrors.serve(minimap, HomeMirrors.modJar("minimap", "forged"));
        minimapOn();
        await(() -> app.getString(R.string.projects_mods_failed).equals(ShadowToast.getTextOfLatestToast()), "the refusal");
        assertFalse(new File(ProjectsProfile.gameDir(), "mods/minimap.jar").exists());
    }
}
