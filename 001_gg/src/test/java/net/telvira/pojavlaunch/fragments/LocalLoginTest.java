package net.telvira.pojavlaunch.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.TextView;

import com.telvira.mcgui.mcAccountSpinner;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.ForType;

/** Adding a local account: the chip starts sign-in, the chooser opens the local form, an empty name is refused, a name is saved and selected. */
@RunWith(RobolectricTestRunner.class)
// its own sandbox (another instrumentation), so the spinner shadow below is not mixed with the default one of other tests
@Config(shadows = LocalLoginTest.SpinnerAsOnDevice.class, instrumentedPackages = "com.telvira.mcgui")
public class LocalLoginTest {
    /** A spinner's setSelection tells its listener on the next layout, as on a device (Robolectric tells it at once). */
    @Implements(AbsSpinner.class)
    public static class SpinnerAsOnDevice extends ShadowAbsSpinner {
        @RealObject private AbsSpinner mReal;

        @Implementation
        @Override
        protected void setSelection(int position) {
            reflector(Direct.class, mReal).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setSelection(int position);
        }
    }

    @Test
    public void offlineAccountShowsOnTheChipAndAnEmptyNameIsRefused() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        launcher.findViewById(R.id.account_spinner).performClick(); // no account yet: sign in
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.button_local_authentication).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LocalLoginFragment);

        EditText name = launcher.findViewById(R.id.login_edit_email);
        name.setText("");
        launcher.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LocalLoginFragment);
        assertEquals(launcher.getString(R.string.projects_offline_name_empty),
                ((TextView) launcher.findViewById(R.id.login_message)).getText().toString().trim());

        name.setText("Alex");
        launcher.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // back on the main menu, the chip shows the new account
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof MainMenuFragment);
        mcAccountSpinner chip = launcher.findViewById(R.id.account_spinner);
        assertEquals("Alex", chip.getSelectedAccount().username);
        assertNotNull(MinecraftAccount.load("Alex"));
        assertEquals("Alex", PojavProfile.getCurrentProfileName(launcher));
        controller.pause().stop().destroy();
    }
}
