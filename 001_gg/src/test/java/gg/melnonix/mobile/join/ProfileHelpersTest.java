package gg.melnonix.mobile.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvira.mcgui.mcVersionSpinner;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile choice of the main menu: the Projects profile seeded, labels, delete to the trash, never the last one. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHelpersTest {

    @After
    public void tearDown() {
        HomeStandIns.closeActivities();
    }

    @Test
    public void aProfileIsDeletedToTheTrashButNeverTheLastOne() {
        LauncherActivity activity = HomeStandIns.launcher(null);
        shadowOf(Looper.getMainLooper()).idle();
        mcVersionSpinner spinner = activity.findViewById(R.id.mc_version_spinner);
        mcVersionSpinner.ProfileAdapter adapter = spinner.getProfileAdapter();

        // The first start seeds the Projects profile beside the launcher's default one, and lists it first.
        assertEquals(2, adapter.getCount());
        assertEquals(ProjectsProfile.KEY, adapter.getItem(0));
        String other = adapter.getItem(1);
        View row = adapter.getDropDownView(1, null, spinner);
        assertTrue(((TextView) row.findViewById(R.id.projects_profile_row_label)).getText().length() > 0);

        row.findViewById(R.id.projects_profile_row_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LauncherProfiles.load();
        assertFalse(LauncherProfiles.mainProfileJson.profiles.containsKey(other));
        assertEquals(1, adapter.getCount());

        // The last profile offers no bin, and deleting it is refused.
        View last = adapter.getDropDownView(0, null, spinner);
        assertEquals(View.GONE, last.findViewById(R.id.projects_profile_row_delete).getVisibility());
        assertFalse(ProfileRemoval.canDelete(ProjectsProfile.KEY));

        // The deletion stays one undo away.
        ProfileRemoval.Undo undo = ProfileRemoval.takeUndo();
        assertNotNull(undo);
        assertEquals(other, undo.key);
    }
}
